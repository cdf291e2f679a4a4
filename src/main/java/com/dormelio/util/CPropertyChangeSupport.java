package com.dormelio.util;

import java.beans.PropertyChangeSupport;

/**
 *  Property change support that may be used from several threads at once: listeners can come and
 *  go while events are fired.
 */
public class CPropertyChangeSupport extends PropertyChangeSupport
{
   /**
    *  Create the support for a source bean.
    *
    *@param  source  The source of the events fired
    */
   public CPropertyChangeSupport(Object source)
   {
      super(source);
   }
}
