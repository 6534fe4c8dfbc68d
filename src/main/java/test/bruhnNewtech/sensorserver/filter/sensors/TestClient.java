/*
 * Runs a reconnecting TCP client on a daemon thread. The thread connects to the configured host
 * and port, retrying every five seconds, then hands the connection to a second daemon thread. That
 * thread loops, reading a message through getNextMessageFromServer and passing it to
 * handleServerMessageAndWriteResponse. The connection thread waits on the TestClient monitor until
 * that handler closes the socket and notifies it, then connects again, so a started client handles
 * one connection at a time. Subclasses supply the message framing, the reply and the open and
 * close callbacks. stop needs a prior start; it raises the shared volatile shutdown flag and
 * closes the current socket so both loops end.
 */
package test.bruhnNewtech.sensorserver.filter.sensors;

import com.bruhnNewtech.commons.util.SocketUtil;
import com.bruhnNewtech.commons.util.StreamUtil;
import com.bruhnNewtech.commons.util.ThreadUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public abstract class TestClient
{
   private final String name;
   private final String host;
   private final int port;
   private final int readTimeoutMillis;
   /**
    * When true, the handler leaves its loop after the first response, which closes the socket and
    * makes the connection thread reconnect for the next exchange.
    */
   private final boolean closeConnectionAfterResponse;

   /**
    * Volatile because the caller of stop sets it while the connection and handler threads read it
    * in their loop conditions.
    */
   private volatile boolean isShuttingDown = false;
   private TestClientRunnable testClientRunnable = null;
   /**
    * Silences console logging; stop sets it so the exceptions raised by closing sockets during
    * shutdown are not printed.
    */
   private boolean runQuietly = false;

   public TestClient(String name, String host, int port, int readTimeoutMillis, boolean closeConnectionAfterResponse)
   {
      this.name = name;
      this.host = host;
      this.port = port;
      this.readTimeoutMillis = readTimeoutMillis;
      this.closeConnectionAfterResponse = closeConnectionAfterResponse;
   }

   public String getName()
   {
      return name;
   }

   String getHost()
   {
      return host;
   }

   public int getPort()
   {
      return port;
   }

   public int getReadTimeoutMillis()
   {
      return readTimeoutMillis;
   }

   public boolean closeConnectionAfterWritingResponse()
   {
      return closeConnectionAfterResponse;
   }

   /**
    * True only after start and while a connection is open; it turns false when that connection
    * ends and true again after the next connect.
    */
   public boolean isReady()
   {
      return testClientRunnable != null && testClientRunnable.isReady();
   }

   protected boolean isRunningQuietly()
   {
      return runQuietly;
   }

   public void setQuiet(boolean quiet)
   {
      this.runQuietly = quiet;
   }

   /**
    * Each call builds a new runnable and thread, and stop reaches only the runnable from the
    * latest call; the thread is a daemon, so it does not hold the JVM open on exit.
    */
   public void start()
   {
      this.testClientRunnable = new TestClientRunnable(this);
      Thread testClientThread = new Thread(testClientRunnable);
      testClientThread.setName(name);
      testClientThread.setDaemon(true);
      testClientThread.start();
   }

   public boolean isShuttingDown()
   {
      return this.isShuttingDown;
   }

   /**
    * Order matters: the quiet and shutdown flags are set before the socket is closed, so the read
    * failure this causes is neither printed nor followed by a reconnect.
    */
   public void stop()
   {
      runQuietly = true;
      isShuttingDown = true;
      testClientRunnable.stop();
   }

   /**
    * Must block until one whole message is read; an IOException, including a timeout from the
    * per-read limit set on the socket, ends the current connection, and a new one is opened unless
    * shutting down.
    */
   protected abstract byte[] getNextMessageFromServer(InputStream clientInputStream) throws IOException;

   /**
    * Receives the message just read and writes any reply to the socket's stream; an IOException
    * thrown here also ends the connection.
    */
   protected abstract void handleServerMessageAndWriteResponse(byte[] clientMessage, OutputStream clientOutputStream) throws IOException;

   /**
    * Called on the handler thread once the socket streams are obtained, before the first read.
    */
   protected abstract void connectionAccepted();

   /**
    * Called on the handler thread in its cleanup, after the streams and socket are closed, whether
    * the loop ended normally or by an exception.
    */
   protected abstract void connectionClosed();

   /**
    * Drives the connect, hand-off and wait cycle on the client's thread; clientSocket holds the
    * current connection and is also read by stop from the caller's thread.
    */
   private static final class TestClientRunnable implements Runnable
   {
      private final TestClient client;
      private Socket clientSocket;
      private boolean isReady = false;

      protected TestClientRunnable(TestClient client)
      {
         this.client = client;
      }

      public boolean isReady()
      {
         return this.isReady;
      }

      @Override
      public void run()
      {
         int connectionCount = 0;
         String requestHandlerName;
         Thread requestHandlerThread;

         // Each pass opens one connection and blocks until it ends; a failure anywhere in the pass
         // falls into the catch, and the loop tries again unless shutting down.
         while (!client.isShuttingDown())
         {
            clientSocket = null;

            try
            {
               clientSocket = connect();
               isReady = true;

               // The read timeout is set on the socket itself, so it limits how long a
               // single read may block rather than how long the connection stays open.
               clientSocket.setSoTimeout(client.getReadTimeoutMillis());

               // The counter is incremented before use, so for a client named C the first
               // connection's handler is named C_R1 and the second C_R2.
               requestHandlerName = client.getName() + "_R" + ++connectionCount;

               requestHandlerThread = new Thread(new RequestHandlerRunnable(client, clientSocket));
               requestHandlerThread.setName(requestHandlerName);
               requestHandlerThread.setDaemon(true);

               // Blocks until the request handler has closed the connection. The handler starts
               // while this holds the monitor, so its notify cannot come before the wait.
               synchronized (client)
               {
                  requestHandlerThread.start();
                  try
                  {
                     client.wait();
                  }
                  catch(Exception e){}
               }
            }
            catch (Throwable t)
            {
               if (!client.isRunningQuietly())
               {
                  System.out.println(String.format("Unexpected Exception.  %1$s", (client.isShuttingDown() ? "Shutting Down Client" : "Restarting Client")));
               }
            }
            finally
            {
               // Runs after every pass, so a socket that failed before the hand-off is closed too,
               // and readiness stays false until the next connect succeeds.
               isReady = false;
               SocketUtil.closeSocket(clientSocket);
            }
         }
      }

      /**
       * Retries every five seconds until a connect succeeds or shutdown begins; the socket from a
       * failed attempt is closed before sleeping.
       */
      private Socket connect()
      {
         clientSocket = null;

         while (!client.isShuttingDown())
         {
            try
            {
               clientSocket = new Socket();
               // Set before connect because a receive buffer larger than 64 KB only takes effect
               // if requested before the connection is made; 5 * 1024 * 1024 is 5,242,880 bytes.
               clientSocket.setReceiveBufferSize(5*1024*1024);
               InetSocketAddress serverPort = new InetSocketAddress(client.getHost(), client.getPort());
               clientSocket.connect(serverPort);

               break;
            }
            catch (Throwable t)
            {
               if (!client.isRunningQuietly())
               {
                  System.out.println("Unable create ClientSocket.  Sleeping for 5 seconds then trying again.");
               }

               SocketUtil.closeSocket(clientSocket);
               ThreadUtil.sleep(5000L);
            }
         }

         return clientSocket;
      }

      /**
       * Called from another thread: closing the socket makes the handler's blocked read fail, so
       * its cleanup and notify run and run() then sees the shutdown flag; before any connect there
       * is nothing to close.
       */
      public final void stop()
      {
         if (clientSocket != null)
         {
            isReady = false;
            SocketUtil.closeSocket(clientSocket);
         }
      }

      private static final class RequestHandlerRunnable implements Runnable
      {
         private TestClient client;
         private Socket socket;

         protected RequestHandlerRunnable(TestClient client, Socket socket)
         {
            this.client = client;
            this.socket = socket;
         }

         @Override
         public void run()
         {
            InputStream is = null;
            OutputStream os = null;

            try
            {
               is = socket.getInputStream();
               os = socket.getOutputStream();
               client.connectionAccepted();

               byte[] clientMessage;
               // The flag is checked only between messages, so a read that is already blocked ends
               // only when data arrives, the read times out, or stop closes the socket.
               while (!client.isShuttingDown())
               {
                  clientMessage = client.getNextMessageFromServer(is);
                  client.handleServerMessageAndWriteResponse(clientMessage, os);

                  if (client.closeConnectionAfterWritingResponse())
                  {
                     break;
                  }
               }
            }
            catch (IOException ioe)
            {
               if (!client.isRunningQuietly())
               {
                  System.out.println(String.format("IO Exception.  %1$s", (client.isShuttingDown() ? "Shutting Down Client" : "Closing Connection")));
               }
            }
            catch (Throwable t)
            {
               if (!client.isRunningQuietly())
               {
                  t.printStackTrace(System.out);
                  System.out.println(String.format("Unexpected Exception.  %1$s", (client.isShuttingDown() ? "Shutting Down Client" : "Closing Connection")));
               }
            }
            finally
            {
               StreamUtil.closeStream(is);
               StreamUtil.closeStream(os);
               SocketUtil.closeSocket(socket);
               client.connectionClosed();
               // Notifies under the same monitor the connection thread waits on; it comes last so
               // the callback and closes finish before the next connect begins.
               synchronized (client)
               {
                  client.notify();
               }
            }
         }
      }

   }
}
