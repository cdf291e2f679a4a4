/*
 * Tests the protocol under the client over a real loopback socket pair, with each end wrapped in
 * an LMConnection on one shared selector. connect() builds a fresh pair before every test and
 * close() releases it afterwards. End records what arrives, and receive() polls the connection
 * until something does. The tests cover split frames, session-key encryption both ways, the LMAuth
 * challenge proof and key-file parsing.
 */
package com.dormelio.lm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 *  The protocol under the client: framing and encryption of LMConnection, the challenge of LMAuth
 *  and the key file.
 */
public class LMProtocolTest
{
   /**
    * Both channels register with this one selector, so it must stay open until close() has closed
    * both channels.
    */
   private Selector selector;
   private SocketChannel left;
   private SocketChannel right;
   private End a;
   private End b;


   /**
    *  One end of a connected pair, recording what arrives.
    */
   class End
      implements LMConnectionListener
   {
      final LMConnection connection;
      final List<LMMessage> got = new ArrayList<LMMessage>();
      boolean disconnected = false;

      End(SocketChannel ch)
         throws Exception
      {
         // Registering with a selector requires non-blocking mode, so this must come before
         // register().
         ch.configureBlocking(false);
         connection = new LMConnection(ch.register(selector, SelectionKey.OP_READ), ch, this);
      }

      public void onMessage(LMConnection c, LMMessage m)
      {
         got.add(m);
      }

      public void onDisconnect(LMConnection c)
      {
         disconnected = true;
      }

      /**
       *  Process until a message arrives or the connection ends; false once it has ended.
       */
      boolean receive()
         throws InterruptedException
      {
         int before = got.size();
         // Polls at most 100 times, 10 ms apart, so about one second. It stops as soon as got
         // grows. Running out of tries still returns true, and the caller then fails on the
         // missing message.
         for (int i = 0; (i < 100) && (got.size() == before); i++)
         {
            if (!connection.process())
               return false;
            Thread.sleep(10);
         }
         return true;
      }
   }


   @Before
   public void connect()
      throws Exception
   {
      selector = Selector.open();
      ServerSocketChannel server = ServerSocketChannel.open();
      // Port 0 lets the system pick a free port. The listener is closed once the single pair is
      // accepted.
      server.bind(new InetSocketAddress("localhost", 0));
      left = SocketChannel.open(server.getLocalAddress());
      right = server.accept();
      server.close();
      a = new End(left);
      b = new End(right);
   }


   @After
   public void close()
      throws Exception
   {
      left.close();
      right.close();
      selector.close();
   }


   @Test
   public void messageSplitAcrossReadsArrivesWholeWithItsExceptionsClass()
      throws Exception
   {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ObjectOutputStream out = new ObjectOutputStream(bytes))
      {
         out.writeObject(new LMDenyMsg(5, new LMExpiredException()));
      }
      byte[] body = bytes.toByteArray();
      // Builds by hand a 4-byte big-endian length prefix followed by the serialized body.
      ByteBuffer frame = ByteBuffer.allocate(4 + body.length).putInt(body.length).put(body);
      // The first 10 bytes are the whole prefix plus 6 body bytes. process() must keep them and
      // report no message until the rest comes.
      left.write(ByteBuffer.wrap(frame.array(), 0, 10));
      // Gives the partial bytes time to reach the other end before it is processed.
      Thread.sleep(100);
      assertTrue(b.connection.process());
      assertTrue(b.got.isEmpty());
      left.write(ByteBuffer.wrap(frame.array(), 10, frame.capacity() - 10));
      assertTrue(b.receive());
      LMDenyMsg deny = (LMDenyMsg)b.got.get(0);
      assertEquals(5, deny.getRequestID());
      // The reason must come back as its own subclass, not only as LMException.
      assertTrue(deny.getReason() instanceof LMExpiredException);

      a.connection.send(new LMResponseMsg(6, LMException.NONE));
      assertTrue(b.receive());
      // assertSame requires that reading NONE back yields the same shared instance, so callers may
      // compare it by identity.
      assertSame(LMException.NONE, ((LMResponseMsg)b.got.get(1)).getException());
   }


   @Test
   public void sessionKeyEncryptsBothWaysAndAnotherKeyEndsTheConnection()
      throws Exception
   {
      // Both ends must hold the same 16-byte key before either sends.
      byte[] key = new byte[16];
      Arrays.fill(key, (byte)7);
      a.connection.setEncryptionKey(key);
      b.connection.setEncryptionKey(key);
      a.connection.send(new LMLimitMsg(1, 7));
      assertTrue(b.receive());
      assertEquals(7, ((LMLimitMsg)b.got.get(0)).getLimit());
      b.connection.send(new LMLimitMsg(2, 8));
      assertTrue(a.receive());
      assertEquals(8, ((LMLimitMsg)a.got.get(0)).getLimit());

      // From here b decrypts with a key unlike a's. b's next read must end the connection, fire
      // onDisconnect and add nothing to got, which keeps the one earlier message.
      b.connection.setEncryptionKey(new byte[16]);
      a.connection.send(new LMLimitMsg(3, 9));
      assertFalse(b.receive());
      assertTrue(b.disconnected);
      assertEquals(1, b.got.size());
   }


   @Test
   public void authAcceptsOnlyTheProofThatTheSessionKeyWasRecovered()
      throws Exception
   {
      // Exponent 1 leaves the token readable, so the test recovers the key without a key pair.
      LMAuth auth = new LMAuth(BigInteger.ONE, BigInteger.ONE.shiftLeft(256));
      // The token read as a number gives the tag byte 'c' first and the session key after it. 'c'
      // has its top bit clear, so toByteArray adds no sign byte.
      byte[] plain = new BigInteger(auth.getToken('c')).toByteArray();
      assertEquals('c', plain[0]);
      byte[] key = Arrays.copyOfRange(plain, 1, plain.length);
      assertArrayEquals(auth.getKey(), key);

      try
      {
         // The proof is built with the client's own tag, so setResponse must refuse it.
         auth.setResponse('s', proof('c', key));
         fail();
      } catch (LMAuthException x)
      {
         // The client's own tag proves nothing.
      }
      // Only a proof made with the server's tag over the same key is accepted.
      auth.setResponse('s', proof('s', key));
   }


   /**
    * The proof is SHA-256 over the single tag byte followed by the key bytes.
    */
   private static byte[] proof(char tag, byte[] key)
      throws Exception
   {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      md.update((byte)tag);
      return md.digest(key);
   }


   @Test
   public void keyFileIsReadOrRefusedWhenMalformed()
      throws Exception
   {
      // Modulus is read as hex, so "ff" gives 255. The "attribute." prefix is stripped from the
      // key of the attributes map.
      LMLicenseFile lic = new LMLicenseFile(write("type=2\nproduct=P\ntarget=engineering\nmodulus=ff\nexponent=3\nattribute.site=Berlin\n"));
      assertEquals(2, lic.getLicenseType());
      assertEquals(new LMTarget("engineering"), lic.getTarget());
      assertEquals(BigInteger.valueOf(255), lic.getModulus());
      assertEquals(Map.of("site", "Berlin"), lic.getAttributes());

      // The first text has a modulus that is not hex; the second has no target line.
      String[] malformed = {"type=2\nproduct=P\ntarget=t\nmodulus=zz\nexponent=3\n", "type=2\nproduct=P\nmodulus=ff\nexponent=3\n"};
      for (int i = 0; i < malformed.length; i++)
      {
         try
         {
            new LMLicenseFile(write(malformed[i]));
            fail(malformed[i]);
         } catch (LMException x)
         {
            assertTrue(x.getMessage().startsWith("Malformed key file"));
         }
      }
   }


   /**
    *  Write a temporary key file.
    */
   public static File write(String text)
      throws Exception
   {
      File f = File.createTempFile("lmkey", ".key");
      // Removes the temporary file when the JVM exits, so nothing else needs to delete it.
      f.deleteOnExit();
      try (FileWriter w = new FileWriter(f))
      {
         w.write(text);
      }
      return f;
   }
}
