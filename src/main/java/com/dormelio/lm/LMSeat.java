package com.dormelio.lm;

import com.dormelio.util.CPropertyChangeSupport;

import java.beans.PropertyChangeListener;
import java.io.Serializable;

/**
 *  A license seat granted by the server from a partition. The seat turns invalid while the
 *  connection is down and valid again when it is reacquired; each change fires the "valid"
 *  property.
 */
public class LMSeat
   implements Serializable
{
   /**
    *  The server's id for this seat
    */
   private int seatID;
   /**
    *  The partition the seat was granted from
    */
   private String partition;
   /**
    *  Whether the seat is held
    */
   private boolean valid = true;
   /**
    *  Listener support, made on first use and not sent over the wire
    */
   private transient CPropertyChangeSupport support;


   /**
    *  Create a valid seat.
    *
    *@param  seatID     The server's id for the seat
    *@param  partition  The partition it was granted from
    */
   public LMSeat(int seatID, String partition)
   {
      this.seatID = seatID;
      this.partition = partition;
   }


   /**
    *  Get the server's id for this seat.
    *
    *@return    The seat id
    */
   public int getSeatID()
   {
      return seatID;
   }


   /**
    *  Get the partition the seat was granted from.
    *
    *@return    The partition name
    */
   public String getPartition()
   {
      return partition;
   }


   /**
    *  Is the seat held?
    *
    *@return    true if valid
    */
   public boolean isValid()
   {
      return valid;
   }


   /**
    *  Mark the seat invalid.
    */
   public void invalidate()
   {
      setValid(false);
   }


   /**
    *  Mark the seat valid again under the id the server granted anew.
    *
    *@param  seatID  The new seat id
    */
   public void revalidate(int seatID)
   {
      this.seatID = seatID;
      setValid(true);
   }


   /**
    *  Listen for changes of the seat.
    *
    *@param  l  The listener
    */
   public void addPropertyChangeListener(PropertyChangeListener l)
   {
      support().addPropertyChangeListener(l);
   }


   /**
    *  Stop listening for changes of the seat.
    *
    *@param  l  The listener
    */
   public void removePropertyChangeListener(PropertyChangeListener l)
   {
      support().removePropertyChangeListener(l);
   }


   /**
    *  Describe the seat.
    *
    *@return    Partition and seat id
    */
   public String toString()
   {
      return "seat " + seatID + " of partition '" + partition + "'";
   }


   private void setValid(boolean v)
   {
      boolean old;
      synchronized (this)
      {
         old = valid;
         valid = v;
      }
      support().firePropertyChange("valid", old, v);
   }


   private synchronized CPropertyChangeSupport support()
   {
      if (support == null)
         support = new CPropertyChangeSupport(this);
      return support;
   }
}
