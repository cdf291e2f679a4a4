package com.dormelio.lm;

import com.dormelio.util.log.LogSupport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.concurrent.locks.LockSupport;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 *  Carries protocol messages over a non-blocking socket channel, both ways. Each message travels
 *  as a frame: its length, then the serialised message, encrypted with AES-GCM under the session
 *  key once one is set. A frame of length 0 is a ping, which the other end answers with a pong, a
 *  frame of length -1; neither reaches the listener.
 */
public class LMConnection
{
   /**
    *  Frame length of a ping
    */
   private final static int PING = 0;
   /**
    *  Frame length of the answer to a ping
    */
   private final static int PONG = -1;
   /**
    *  Length of the nonce in front of each encrypted frame
    */
   private final static int NONCE_LENGTH = 12;
   /**
    *  The largest frame accepted
    */
   private final static int MAX_FRAME = 16 * 1024 * 1024;

   /**
    *  Milliseconds without anything received until the connection is dropped; 0 for never
    */
   private static volatile long disconnectMs = 0;
   /**
    *  Milliseconds without anything received until a warning is logged; 0 for never
    */
   private static volatile long warnMs = 0;
   /**
    *  Milliseconds without anything sent until a ping is sent; 0 for never
    */
   private static volatile long pingMs = 0;

   private static SecureRandom random = new SecureRandom();

   private SelectionKey key;
   private SocketChannel channel;
   private LMConnectionListener listener;
   private ByteBuffer in = ByteBuffer.allocate(8192);
   private volatile SecretKeySpec cryptKey = null;
   private volatile long lastReceived;
   private volatile long lastSent;
   private boolean warned = false;
   private volatile boolean broken = false;
   private boolean closed = false;


   /**
    *  Create a connection over a channel registered with a selector.
    *
    *@param  key       The channel's selection key
    *@param  channel   The connected, non-blocking channel
    *@param  listener  Receives the messages and the disconnect
    */
   public LMConnection(SelectionKey key, SocketChannel channel, LMConnectionListener listener)
   {
      this.key = key;
      this.channel = channel;
      this.listener = listener;
      lastReceived = lastSent = System.currentTimeMillis();
   }


   /**
    *  Set the heartbeat of all connections.
    *
    *@param  disconnectMs  Drop a connection after this long without anything received
    *@param  warnMs        Log a warning after this long without anything received
    *@param  pingMs        Send a ping after this long without anything sent
    */
   public static void setReliabilityParameters(long disconnectMs, long warnMs, long pingMs)
   {
      LMConnection.disconnectMs = disconnectMs;
      LMConnection.warnMs = warnMs;
      LMConnection.pingMs = pingMs;
   }


   /**
    *  Get the channel's selection key.
    *
    *@return    The key
    */
   public SelectionKey getKey()
   {
      return key;
   }


   /**
    *  Encrypt both directions from now on.
    *
    *@param  sessionKey  The AES session key
    */
   public void setEncryptionKey(byte[] sessionKey)
   {
      cryptKey = new SecretKeySpec(sessionKey, "AES");
   }


   /**
    *  Send a message. A failure to send is logged, and the next check() drops the connection.
    *
    *@param  msg  The message
    */
   public void send(LMMessage msg)
   {
      if (LMDebug.PROTOCOL.isEnabled())
         LogSupport.message(this, "send", "-> " + msg);
      try
      {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         ObjectOutputStream out = new ObjectOutputStream(bytes);
         out.writeObject(msg);
         out.close();
         byte[] data = crypt(Cipher.ENCRYPT_MODE, bytes.toByteArray());
         writeFrame(data.length, data);
      } catch (IOException | GeneralSecurityException x)
      {
         LogSupport.exception(this, "send", x, false);
         broken = true;
      }
   }


   /**
    *  Read what is ready and hand each whole message to the listener. Pings are answered here.
    *
    *@return    false once the peer is gone or sent what cannot be read; the connection is then
    *      closed and the listener told
    */
   public boolean process()
   {
      try
      {
         int n = channel.read(in);
         if (n < 0)
         {
            close(true);
            return false;
         }
         if (n > 0)
         {
            lastReceived = System.currentTimeMillis();
            warned = false;
         }
         in.flip();
         while (in.remaining() >= 4)
         {
            int len = in.getInt(in.position());
            if ((len < PONG) || (len > MAX_FRAME))
               throw new IOException("Bad frame length " + len);
            if (len <= PING)
            {
               in.getInt();
               if (len == PING)
                  writeFrame(PONG, new byte[0]);
               continue;
            }
            if (in.remaining() < 4 + len)
               break;
            in.getInt();
            byte[] data = new byte[len];
            in.get(data);
            ObjectInputStream objects = new ObjectInputStream(new ByteArrayInputStream(crypt(Cipher.DECRYPT_MODE, data)));
            LMMessage msg = (LMMessage)objects.readObject();
            if (LMDebug.PROTOCOL.isEnabled())
               LogSupport.message(this, "process", "<- " + msg);
            listener.onMessage(this, msg);
         }
         in.compact();
         if (!in.hasRemaining())
         {
            ByteBuffer larger = ByteBuffer.allocate(in.capacity() * 2);
            in.flip();
            larger.put(in);
            in = larger;
         }
         return true;
      } catch (IOException | GeneralSecurityException | ClassNotFoundException | ClassCastException x)
      {
         LogSupport.exception(this, "process", x, false);
         close(true);
         return false;
      }
   }


   /**
    *  Keep the heartbeat: ping a quiet line, warn of a silent peer and drop one silent too long.
    *  Call at least once a second.
    */
   public void check()
   {
      long now = System.currentTimeMillis();
      long silent = now - lastReceived;
      if ((warnMs > 0) && (silent >= warnMs) && !warned)
      {
         warned = true;
         LogSupport.error(this, "check", "Warning: nothing received from " + peer() + " for " + silent + " ms");
      }
      if (broken || ((disconnectMs > 0) && (silent >= disconnectMs)))
      {
         LogSupport.error(this, "check", "Dropping the connection to " + peer() + (broken ? ": sending failed" : " after " + silent + " ms of silence"));
         close(true);
         return;
      }
      if ((pingMs > 0) && (now - lastSent >= pingMs))
      {
         try
         {
            writeFrame(PING, new byte[0]);
         } catch (IOException iox)
         {
            broken = true;
         }
      }
   }


   /**
    *  Close the connection.
    *
    *@param  notify  true to tell the listener
    */
   public void close(boolean notify)
   {
      synchronized (this)
      {
         if (closed)
            return;
         closed = true;
      }
      key.cancel();
      try
      {
         channel.close();
      } catch (IOException iox)
      {
         // ignore
      }
      if (notify)
         listener.onDisconnect(this);
   }


   private String peer()
   {
      return String.valueOf(channel.socket().getRemoteSocketAddress());
   }


   /**
    *  Write one frame whole, waiting while the socket buffer is full.
    */
   private synchronized void writeFrame(int len, byte[] data)
      throws IOException
   {
      ByteBuffer out = ByteBuffer.allocate(4 + data.length);
      out.putInt(len).put(data).flip();
      while (out.hasRemaining())
      {
         if (channel.write(out) == 0)
            LockSupport.parkNanos(1000000);
      }
      lastSent = System.currentTimeMillis();
   }


   /**
    *  Encrypt or decrypt a frame under the session key; without one, the frame is left as it is.
    */
   private byte[] crypt(int mode, byte[] data)
      throws GeneralSecurityException
   {
      SecretKeySpec k = cryptKey;
      if (k == null)
         return data;
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      if (mode == Cipher.ENCRYPT_MODE)
      {
         byte[] nonce = new byte[NONCE_LENGTH];
         random.nextBytes(nonce);
         cipher.init(mode, k, new GCMParameterSpec(128, nonce));
         byte[] sealed = cipher.doFinal(data);
         byte[] out = new byte[NONCE_LENGTH + sealed.length];
         System.arraycopy(nonce, 0, out, 0, NONCE_LENGTH);
         System.arraycopy(sealed, 0, out, NONCE_LENGTH, sealed.length);
         return out;
      }
      cipher.init(mode, k, new GCMParameterSpec(128, data, 0, NONCE_LENGTH));
      return cipher.doFinal(data, NONCE_LENGTH, data.length - NONCE_LENGTH);
   }
}
