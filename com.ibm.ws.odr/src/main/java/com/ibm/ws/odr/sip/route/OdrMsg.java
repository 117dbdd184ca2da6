package com.ibm.ws.odr.sip.route;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

/**
 * 
 * OdrMsg is used to send various versions of a message between two peer JVMs. This class maintains
 * a version level which will be used for determining which version of the message is being sent and
 * received and can be used to interpret the rest of the parameters of interest. All versions of the
 * message will maintain a message type so the recipient knows how to interpret the data.
 * 
 * The parameter list sent to the peer depends on the message type and the version.
 */
public class OdrMsg implements Externalizable {

    /**
     * Both peers must hold the same value, or Java serialization rejects the stream.
     */
    static final long serialVersionUID = 1L;

    public static final String MSG_ADD_ENDPOINTS = "AddEndPoints";
    public static final String MSG_REMOVE_ENDPOINTS = "RemoveEndPoints";
    public static final String MSG_CALL_STATE = "CallState";

    // the classes the messages carry: end points (with their addresses), end point names and SIP call state
    private static final ObjectInputFilter MSG_FILTER = ObjectInputFilter.Config.createFilter(
        "com.ibm.ws.odr.sip.route.OdrMsg;com.ibm.ws.odr.sip.route.SipDecisionsMapState;com.ibm.ws.odr.sip.route.SipDecisions;"
        + "com.ibm.wsspi.channel.framework.CFEndPoint;java.net.InetAddress;java.net.Inet4Address;java.net.Inet6Address;"
        + "java.lang.String;java.lang.Object;java.util.ArrayList;!*");

    public String type;
    /**
     * Defaults to 1 for messages built here; readExternal overwrites it with the sender's value.
     */
    public short version = 1;
    public Object objects[];

    public OdrMsg(String type, Object objects[]) {
        this.type = type;
        this.objects = objects;
    }

    public OdrMsg() {
    }

    /**
     * Serializes the given object to an array of bytes so it can be sent to a peer.
     * 
     * @param msg
     * @return the serialized bytes
     * @throws Exception
     */
    public static byte[] msgToByteArray(Object msg) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(msg);
        oos.close();
        return baos.toByteArray();
    }

    /**
     * Deserializes a message from an array of bytes received from a peer; classes other than those of the
     * messages are refused.
     * 
     * @param buf
     * @return the message
     * @throws Exception
     */
    public static OdrMsg byteArrayToMsg(byte[] buf) throws Exception {
        ByteArrayInputStream bais = new ByteArrayInputStream(buf);
        ObjectInputStream ois = new ObjectInputStream(bais);
        // The filter must be set before the first readObject, or ObjectInputStream throws
        // IllegalStateException. Any class not listed is refused by the trailing "!*". For arrays
        // the component type is checked.
        ois.setObjectInputFilter(MSG_FILTER);
        // A stream whose top object is of another listed class, such as a bare String, fails here
        // with ClassCastException.
        OdrMsg m = (OdrMsg) ois.readObject();
        ois.close();
        return m;
    }

    public void writeExternal(ObjectOutput oo) throws IOException {
        // The order type, version, objects is the wire format and must match readExternal exactly.
        oo.writeObject(type);
        oo.writeShort(version);
        oo.writeObject(objects);
    }

    /**
     * Fields are read in the order writeExternal wrote them. A null type or objects array comes
     * back as null.
     */
    public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
        type = (String) oi.readObject();
        version = oi.readShort();
        objects = (Object[]) oi.readObject();
    }

    public String toString() {
        StringBuffer buff = new StringBuffer();
        buff.append(type).append(",").append(version);
        // Objects may be null, for example after the no-argument constructor. The output is then
        // just "type,version".
        if (objects != null) {
            for (int i = 0; i < objects.length; ++i) {
                buff.append(",").append(objects[i]);
            }
        }
        return buff.toString();
    }
}
