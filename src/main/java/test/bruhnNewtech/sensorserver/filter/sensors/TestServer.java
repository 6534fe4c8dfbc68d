/*
 * Runs a TCP server on a daemon thread. It binds the configured port on every local address,
 * retrying every five seconds, then accepts connections in a loop and starts a new daemon handler
 * thread for each one. Each handler reads a message through getNextMessageFromClient, passes it to
 * handleClientMessageAndWriteResponse and repeats, or stops after one reply when
 * closeConnectionAfterResponse is set. Connections are served concurrently, so the subclass hooks
 * may run on several handler threads at once. stop raises the volatile shutdown flag and closes
 * the listening socket, which ends accept and the outer loop.
 */
package test.bruhnNewtech.sensorserver.filter.sensors;

import com.bruhnNewtech.commons.util.SocketUtil;
import com.bruhnNewtech.commons.util.StreamUtil;
import com.bruhnNewtech.commons.util.ThreadUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public abstract class TestServer
{
   private final String name;
   private final int port;
   private final int readTimeoutMillis;
   /**
    * When true, each handler thread closes its connection after the first reply, so a client must
    * reconnect for another exchange.
    */
   private final boolean closeConnectionAfterResponse;

   /**
    * Volatile because the caller of stop sets it while the accept and handler threads read it.
    */
   private volatile boolean isShuttingDown = false;
   private TestServerRunnable testServerRunnable = null;
   private boolean runQuietly = false;

   public TestServer(String name, int port, int readTimeoutMillis, boolean closeConnectionAfterResponse)
   {
      this.name = name;
      this.port = port;
      this.readTimeoutMillis = readTimeoutMillis;
      this.closeConnectionAfterResponse = closeConnectionAfterResponse;
   }

   public String getName()
   {
      return name;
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
    * True once the port is bound and the server is about to accept; it says nothing about whether
    * any client is connected.
    */
   public boolean isReady()
   {
      return testServerRunnable != null && testServerRunnable.isReady();
   }

   protected boolean isRunningQuietly()
   {
      return runQuietly;
   }

   public void setQuiet(boolean quiet)
   {
      this.runQuietly = quiet;
   }

   public void start()
   {
      this.testServerRunnable = new TestServerRunnable(this);
      Thread testServerThread = new Thread(testServerRunnable);
      testServerThread.setName(name);
      testServerThread.setDaemon(true);
      testServerThread.start();
   }

   public boolean isShuttingDown()
   {
      return this.isShuttingDown;
   }

   /**
    * Closes only the listening socket; a connection already handed to a handler thread stays open
    * until its next read fails or times out, or until its loop checks the flag after a message.
    */
   public void stop()
   {
      runQuietly = true;
      isShuttingDown = true;
      testServerRunnable.stop();
   }

   /**
    * Must block until one whole message arrives; a timeout from the per-read limit is an
    * IOException and closes only that connection, while the listener keeps running.
    */
   protected abstract byte[] getNextMessageFromClient(InputStream clientInputStream) throws IOException;

   protected abstract void handleClientMessageAndWriteResponse(byte[] clientMessage, OutputStream clientOutputStream) throws IOException;

   /**
    * Called on each handler thread after its streams are obtained; with several clients these
    * calls can overlap.
    */
   protected abstract void connectionAccepted();

   /**
    * Called in each handler's cleanup after its streams and socket are closed; calls from
    * different connections can overlap.
    */
   protected abstract void connectionClosed();

   private static final class TestServerRunnable implements Runnable
   {
      private final TestServer server;
      private ServerSocket serverSocket;
      private boolean isReady = false;

      protected TestServerRunnable(TestServer server)
      {
         this.server = server;
      }

      public boolean isReady()
      {
         return this.isReady;
      }

      @Override
      public void run()
      {
         int connectionCount = 0;
         Socket socket;
         String requestHandlerName;
         Thread requestHandlerThread;

         // The outer loop rebinds after any failure of the listening socket, such as an accept
         // error; the inner loop serves connections on one bound socket.
         while (!server.isShuttingDown())
         {
            serverSocket = null;

            try
            {
               serverSocket = listen();

               while (!server.isShuttingDown())
               {
                  // Set again before every accept; notify wakes any thread waiting on this
                  // runnable's monitor.
                  isReady = true;
                  synchronized (this)
                  {
                     notify();
                  }

                  // Blocks until a client connects; when stop closes the listening socket this
                  // throws, and the catch ends the inner loop.
                  socket = serverSocket.accept();

                  // The read timeout is set on the accepted socket itself, so it limits how long a
                  // single read may block rather than how long the connection stays open.
                  socket.setSoTimeout(server.getReadTimeoutMillis());

                  // Each connection is handled on its own thread.
                  requestHandlerName = server.getName() + "_R" + ++connectionCount;

                  // Started without waiting, so the next accept runs at once; for a server named
                  // S, the third connection's thread is S_R3.
                  requestHandlerThread = new Thread(new RequestHandlerRunnable(server, socket));
                  requestHandlerThread.setName(requestHandlerName);
                  requestHandlerThread.setDaemon(true);
                  requestHandlerThread.start();
               }
            }
            catch (Throwable t)
            {
               if (!server.isRunningQuietly())
               {
                  System.out.println(String.format("Unexpected Exception.  %1$s", (server.isShuttingDown() ? "Shutting Down Server" : "Restarting Server")));
               }
            }
            finally
            {
               // Runs whether the inner loop ended by an error or by shutdown, so a failed
               // listener is closed before the next bind attempt.
               isReady = false;
               SocketUtil.closeServerSocket(serverSocket);
            }
         }
      }

      /**
       * Binds the wildcard address because the InetSocketAddress is given only a port; a failed
       * bind, for example on a port in use, is retried every five seconds until shutdown.
       */
      private ServerSocket listen()
      {
         serverSocket = null;

         while (!server.isShuttingDown())
         {
            try
            {
               serverSocket = new ServerSocket();
               // Set before bind so accepted sockets get the 5 * 1024 * 1024 = 5,242,880-byte
               // receive buffer; a size above 64 KB must be set on the listener before it binds.
               serverSocket.setReceiveBufferSize(5*1024*1024);
               InetSocketAddress serverPort = new InetSocketAddress(server.getPort());
               serverSocket.bind(serverPort);
               break;
            }
            catch (Throwable t)
            {
               if (!server.isRunningQuietly())
               {
                  System.out.println("Unable create ServerSocket.  Sleeping for 5 seconds then trying again.");
               }

               SocketUtil.closeServerSocket(serverSocket);
               ThreadUtil.sleep(5000L);
            }
         }

         return serverSocket;
      }

      /**
       * Does nothing if no server socket has been created yet.
       */
      public final void stop()
      {
         if (serverSocket != null)
         {
            isReady = false;
            SocketUtil.closeServerSocket(serverSocket);
         }
      }

      private static final class RequestHandlerRunnable implements Runnable
      {
         private TestServer server;
         private Socket socket;

         protected RequestHandlerRunnable(TestServer server, Socket socket)
         {
            this.server = server;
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
               server.connectionAccepted();

               byte[] clientMessage;
               while (!server.isShuttingDown())
               {
                  clientMessage = server.getNextMessageFromClient(is);
                  server.handleClientMessageAndWriteResponse(clientMessage, os);

                  if (server.closeConnectionAfterWritingResponse())
                  {
                     break;
                  }
               }
            }
            catch (IOException ioe)
            {
               if (!server.isRunningQuietly())
               {
                  System.out.println(String.format("IO Exception.  %1$s", (server.isShuttingDown() ? "Shutting Down Server" : "Closing Connection")));
               }
            }
            catch (Throwable t)
            {
               if (!server.isRunningQuietly())
               {
                  t.printStackTrace(System.out);
                  System.out.println(String.format("Unexpected Exception.  %1$s", (server.isShuttingDown() ? "Shutting Down Server" : "Closing Connection")));
               }
            }
            finally
            {
               StreamUtil.closeStream(is);
               StreamUtil.closeStream(os);
               SocketUtil.closeSocket(socket);
               // No notify follows, unlike the client handler, because the accept thread never
               // waits for a connection to end.
               server.connectionClosed();
            }
         }
      }
   }
}
