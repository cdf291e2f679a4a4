package com.dormelio.lm;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 *  A protocol message. Messages are read back at the other end of the connection into the same
 *  class with the same values; a reply carries the sequence of its request as its request id.
 */
public abstract class LMMessage
   implements Serializable
{
   /**
    *  The request id
    */
   private int requestID;


   /**
    *  Create a message.
    *
    *@param  requestID  The request id
    */
   protected LMMessage(int requestID)
   {
      this.requestID = requestID;
   }


   /**
    *  Get the request id: the sequence of the request this message sends or answers.
    *
    *@return    The request id
    */
   public int getRequestID()
   {
      return requestID;
   }


   /**
    *  Call the handler's method for this type of message. A message that no handler method is for,
    *  such as a request that only the server reads, calls nothing.
    *
    *@param  handler  The handler
    *@param  context  The caller's context, handed on to the handler
    */
   public void dispatch(LMMessageHandlerAdapter handler, Object context)
   {
   }


   /**
    *  Describe the message: its type, request id and values.
    *
    *@return    The description
    */
   public String toString()
   {
      return describe(this, "#" + requestID);
   }


   /**
    *  Describe an object by its class name and the values of its own fields.
    */
   static String describe(Object o, String head)
   {
      StringBuffer buf = new StringBuffer(o.getClass().getSimpleName());
      buf.append("[").append(head);
      String sep = (head.length() > 0) ? " " : "";
      for (Class c = o.getClass(); c != LMMessage.class && c != Object.class; c = c.getSuperclass())
      {
         Field[] fields = c.getDeclaredFields();
         for (int i = 0; i < fields.length; i++)
         {
            if (Modifier.isStatic(fields[i].getModifiers()))
               continue;
            try
            {
               fields[i].setAccessible(true);
               Object v = fields[i].get(o);
               buf.append(sep).append(fields[i].getName()).append("=");
               buf.append((v instanceof byte[]) ? ((byte[])v).length + " bytes" : String.valueOf(v));
               sep = " ";
            } catch (ReflectiveOperationException | RuntimeException x)
            {
               // A field that cannot be read is left out of the description.
            }
         }
      }
      return buf.append("]").toString();
   }
}
