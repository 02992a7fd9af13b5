/*
 * Implements the messaging service over Java RMI, keeping a concurrent map from user name to each
 * client's exported message box. Clients register and unregister boxes by name; a multicast calls
 * every stored box and drops any whose call fails. The main method asks the operator which host
 * address to advertise, exports the service and binds it in a registry it creates, then waits for
 * ENTER before exiting.
 */
package server;

import contracts.IMessagingService;
import contracts.IMsgBox;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Server implements IMessagingService {
    // the processing is in this class!!
    private static final Logger loggger = Logger.getLogger("RMIServer");


    //Choose the interface to the server if has multiple IP address to register in log
    public static String choiceIPaddresses() throws IOException {
        // You should only leave exposed the interface you want to register

        Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
        // Prints every address of every interface so the operator can pick one to type back.
        while (e.hasMoreElements()) {
            NetworkInterface n = e.nextElement();
            Enumeration<InetAddress> ee = n.getInetAddresses();
            while (ee.hasMoreElements()) {
                InetAddress i = ee.nextElement();
                System.out.println(i.getHostAddress());
            }
        }

        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        System.out.println("Choose the Server IP?");
        // Returns null if standard input ends before a line is read.
        return br.readLine();
    }


    /**
     * Shared by all remote calls, which RMI may run on different threads at the same time.
     */
    Map<String,IMsgBox>regUsers=new ConcurrentHashMap<String,IMsgBox>();

    @Override
    public String ping(String usrName) throws RemoteException {
        return "Dear "+usrName+", server is alive";
    }

    @Override
    public synchronized void register(String usrName,IMsgBox mb)  throws RemoteException {
        loggger.log(Level.INFO,"New user: "+usrName);
        //should return error to client if user is already registed

        if(this.regUsers.containsKey(usrName)){
            loggger.log(Level.INFO, "Utilizador com nome duplicado "+usrName);
            throw new RemoteException("User already registered!!");
        }else{
            this.regUsers.put(usrName,mb);
        }
    }

    @Override
    public void unRegister(String usr)  throws RemoteException {

    //should delete client register
        if(this.regUsers.containsKey(usr)){
            this.regUsers.remove(usr);
            loggger.log(Level.INFO,usr+" unregistered");
        }else{
            throw new RemoteException("User " +usr+" is not registered");
        }
    }

    @Override
    public void sendMulticastMessage(String usrName, String msg)     throws RemoteException {
    //should contact each client to send multicast message to all clients
        List<String> removed=new ArrayList<>();
        // The ConcurrentHashMap key iterator tolerates the removals inside the loop without
        // throwing ConcurrentModificationException, and the sender also gets the message if
        // registered.
        Iterator<String> it=regUsers.keySet().iterator();
        while(it.hasNext()){
            String usr = it.next();
            try {
                this.regUsers.get(usr).messageNotification(usrName,msg);
            }catch (Exception ex) {
                loggger.log(Level.SEVERE, "Removing user from list:" + usr);
                regUsers.remove(usr);
                removed.add(usr);
            }
        }
        if(!removed.isEmpty()){
            // Thrown only after every user has been tried, so the sender learns which users were
            // removed even though delivery went on.
            throw new RemoteException("User:"+String.join(", ",removed)+" was unavailable and was removed");
        }
    }


    @Override
    public List<String> getRegisteredUsers() throws RemoteException {
        // Copied into a new list so the caller gets a snapshot, in map order rather than
        // registration order.
        List<String> usrNames=new ArrayList<>();

        for (String name : regUsers.keySet()) {
            usrNames.add(name);
        }
        return usrNames;
    }

    @Override
    public IMsgBox connetUser(String usrName) throws RemoteException {
      // Null when the name is not registered.
      return regUsers.get(usrName);
    }


    public static void main(String args[]) {

        int registerPort = 7000;
        int svcPort = 7001;

        try {


            // Argument order is service port then registry port; any other argument count keeps
            // both defaults, and a non-numeric port reaches the general catch below.
            if (args.length == 2) {
                svcPort = Integer.parseInt(args[0]);
                registerPort = Integer.parseInt(args[1]);
            }


            // Set before the object is exported so the stub clients receive carries this address.
            System.getProperties().put("java.rmi.server.hostname", choiceIPaddresses());

            // specify on which port register is going to be done
            loggger.log(Level.INFO, "Register on port: " + registerPort);

            // each service on the server must have one port

            loggger.log(Level.INFO, "Server object on port: " + svcPort);


            Server svc = new Server();
            // Exporting on a fixed port returns the stub that is bound below, not the server
            // object itself.
            IMessagingService stubSvc = (IMessagingService) UnicastRemoteObject.exportObject(svc, svcPort);

            // The registry runs inside this JVM, so it stops when the server exits.
            Registry registry = LocateRegistry.createRegistry(registerPort);
            // calls the rmi services using registry.lookup("wahtever-name-you-label-rmiService", svcCache) on the client
            registry.rebind("MessagingService", stubSvc);

            System.out.println("Server ready: " + "Press ENTER to finish server");
            //  waiting for ENTER on the console to finish server
            Scanner scanner = new Scanner(System.in);
            scanner.nextLine();

            // Needed because the exported object and registry keep the JVM alive after main
            // returns.
            System.exit(0);
        } catch (RemoteException re) {
            loggger.log(Level.SEVERE, "Remote exception: " + re.toString());
            re.printStackTrace();
        } catch (Exception ex) {
            loggger.log(Level.SEVERE, "Server unhandled exception: " + ex.toString());
            ex.printStackTrace();
        }
    }
}
