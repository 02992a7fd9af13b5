/*
 * Remote contract for a messaging service: clients register a callback message box under a user
 * name, then ping, list users, multicast or fetch another user's box.
 */
package contracts;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

public interface IMessagingService extends Remote{
    public String ping(String usrName)        throws RemoteException;
    public void register(String usrName, IMsgBox mb)  throws RemoteException;
    public void unRegister(String usrName)  throws RemoteException;
    public void sendMulticastMessage(String usrName, String msg)     throws RemoteException;
    public List<String> getRegisteredUsers() throws RemoteException;

    IMsgBox connetUser(String user) throws RemoteException;
}
