// Stand-in for the chat client that the contracts serve; the real client is not part of this project.
import contracts.IMessagingService;
import contracts.IMsgBox;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;

public class Client implements IMsgBox {

    @Override
    public void messageNotification(String usrName, String msg) throws RemoteException {
        System.out.println(usrName + ": " + msg);
    }

    public static void main(String args[]) throws Exception {
        String name = args[2];
        IMessagingService svc = (IMessagingService) LocateRegistry.getRegistry(args[0], Integer.parseInt(args[1])).lookup("MessagingService");
        System.out.println(svc.ping(name));
        try {
            svc.register(name, (IMsgBox) UnicastRemoteObject.exportObject(new Client(), 0));
        } catch (RemoteException re) {
            System.out.println(re.getMessage());
            System.exit(1);
        }

        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = br.readLine()) != null && !line.equals("/quit")) {
            try {
                if (line.equals("/users")) {
                    System.out.println(svc.getRegisteredUsers());
                } else if (line.startsWith("/to ")) {
                    String[] parts = line.split(" ", 3);
                    IMsgBox box = svc.connetUser(parts[1]);
                    if (box == null) {
                        System.out.println("no user " + parts[1]);
                    } else {
                        box.messageNotification(name, parts.length > 2 ? parts[2] : "");
                    }
                } else {
                    svc.sendMulticastMessage(name, line);
                }
            } catch (RemoteException re) {
                System.out.println(re.getMessage());
            }
        }
        svc.unRegister(name);
        System.exit(0);
    }
}
