/*
 * Remote callback the server invokes to deliver a message to a client.
 */
package contracts;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface IMsgBox extends Remote {
    public void messageNotification(String usrName,String msg) throws RemoteException;

}
