package server;

import contracts.IMessagingService;
import contracts.IMsgBox;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerTest {
    static Process server;
    static Registry registry;
    static IMessagingService svc;

    static class Box implements IMsgBox {
        /**
         * RMI delivers callbacks on its own threads, so the list must be safe to write from those
         * threads while the test thread reads it.
         */
        final List<String> got = new CopyOnWriteArrayList<>();

        public void messageNotification(String usrName, String msg) {
            got.add(usrName + ": " + msg);
        }
    }

    @BeforeAll
    static void startServer() throws Exception {
        // Exported Box stubs carry this host name, so the server's callbacks come back over
        // loopback.
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        int svcPort, registryPort;
        // Both sockets stay open together so the two ports differ. They are closed before launch
        // so the server can bind them.
        try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
            svcPort = a.getLocalPort();
            registryPort = b.getLocalPort();
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The service port comes first and the registry port second. The classpath is relative to
        // the working directory.
        server = new ProcessBuilder(java, "-cp", "target/classes", "server.Server", "" + svcPort, "" + registryPort)
                .redirectOutput(ProcessBuilder.Redirect.INHERIT).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        type("127.0.0.1\n");
        registry = LocateRegistry.getRegistry("127.0.0.1", registryPort);
        // The server process starts asynchronously. The loop retries every 100 ms and rethrows the
        // lookup failure on the 201st attempt, which is roughly 20 seconds in total.
        for (int i = 0; svc == null; i++) {
            try {
                svc = (IMessagingService) registry.lookup("MessagingService");
            } catch (Exception e) {
                if (i == 200) throw e;
                Thread.sleep(100);
            }
        }
    }

    static void type(String line) throws Exception {
        OutputStream in = server.getOutputStream();
        in.write(line.getBytes());
        in.flush();
    }

    static Box register(String name) throws Exception {
        Box box = new Box();
        // Port 0 exports the box on any free port. The server receives the stub and calls back
        // into this JVM.
        svc.register(name, (IMsgBox) UnicastRemoteObject.exportObject(box, 0));
        return box;
    }

    @AfterEach
    void removeUsers() throws Exception {
        // Once the shutdown test has ended the server, any further service call would fail.
        if (!server.isAlive()) return;
        for (String name : svc.getRegisteredUsers()) {
            svc.unRegister(name);
        }
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void startServesTheServiceAndEndsOnEnter() throws Exception {
        assertNotNull(registry.lookup("MessagingService"));
        type("\n");
        assertTrue(server.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, server.exitValue());
    }

    @Test
    void ping() throws Exception {
        assertEquals("Dear ann, server is alive", svc.ping("ann"));
    }

    @Test
    void registerListsUsersAndRefusesADuplicate() throws Exception {
        register("ann");
        register("bob");
        // The result is sorted because the service's listing order is not asserted.
        assertEquals(List.of("ann", "bob"), svc.getRegisteredUsers().stream().sorted().toList());
        RemoteException e = assertThrows(RemoteException.class, () -> register("ann"));
        assertTrue(e.getMessage().contains("User already registered!!"));
    }

    @Test
    void multicastReachesEveryBox() throws Exception {
        Box ann = register("ann");
        Box bob = register("bob");
        svc.sendMulticastMessage("ann", "hello");
        // Checking right after the call returns means delivery finished before
        // sendMulticastMessage returned, and the sender receives its own message too.
        assertEquals(List.of("ann: hello"), ann.got);
        assertEquals(List.of("ann: hello"), bob.got);
    }

    @Test
    void multicastRemovesAnUnreachableBoxAndGoesOn() throws Exception {
        Box ann = register("ann");
        Box bob = register("bob");
        // The server still holds dan's stub, but forced unexporting makes any callback to it fail.
        UnicastRemoteObject.unexportObject(register("dan"), true);
        // The call still throws after reaching the live boxes, as the following assertions
        // confirm.
        RemoteException e = assertThrows(RemoteException.class, () -> svc.sendMulticastMessage("ann", "hello"));
        assertTrue(e.getMessage().contains("User:dan was unavailable and was removed"));
        assertFalse(svc.getRegisteredUsers().contains("dan"));
        assertEquals(List.of("ann: hello"), ann.got);
        assertEquals(List.of("ann: hello"), bob.got);
    }

    @Test
    void connetUserGivesTheUsersBox() throws Exception {
        Box bob = register("bob");
        // The returned stub routes straight into bob's Box in this JVM without going through the
        // service.
        svc.connetUser("bob").messageNotification("ann", "hi");
        assertEquals(List.of("ann: hi"), bob.got);
        assertNull(svc.connetUser("nobody"));
    }

    @Test
    void unRegisterRemovesTheNameAndRefusesAnUnknownOne() throws Exception {
        register("ann");
        svc.unRegister("ann");
        assertFalse(svc.getRegisteredUsers().contains("ann"));
        RemoteException e = assertThrows(RemoteException.class, () -> svc.unRegister("ann"));
        assertTrue(e.getMessage().contains("User ann is not registered"));
    }
}
