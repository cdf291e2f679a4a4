package com.dormelio.lm;

import java.io.Serializable;

/**
 *  A license target: the named pool of seats that a license refers to. Targets are equal when their
 *  names are.
 */
public class LMTarget
   implements Serializable
{
   /**
    *  The target name
    */
   private String name;


   /**
    *  Create a target.
    *
    *@param  name  The target name
    */
   public LMTarget(String name)
   {
      this.name = name;
   }


   /**
    *  Test for equality with another target.
    *
    *@param  o  The other object
    *@return    true if o is a target of the same name
    */
   public boolean equals(Object o)
   {
      return (o instanceof LMTarget) && name.equals(((LMTarget)o).name);
   }


   /**
    *  Get the hash code.
    *
    *@return    The hash code of the name
    */
   public int hashCode()
   {
      return name.hashCode();
   }


   /**
    *  Get the target name.
    *
    *@return    The name
    */
   public String toString()
   {
      return name;
   }
}
