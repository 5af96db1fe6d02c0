/*
 * Opens a serial port through jSerialComm from a four-part parameter text and offers blocking
 * writes and single-byte reads with a timeout. The constructor parses the text and opens the port.
 * sendAndFlush and recvChar both get the port through opened(), which throws once close() has set
 * the field to null. recvChar sets the read timeout on every call, so each read waits only as long
 * as its own argument.
 */
package kasa.library;

import java.net.SocketTimeoutException;

import com.fazecast.jSerialComm.SerialPort;

/**
 * Seriovy port (jSerialComm): parametre v tvare "9600,N,8,1" (rychlost, parita N/E/O/M/S, datove bity, stop bity).
 */
public class TngSerialPort
{
    private final String name;
    private SerialPort port;

    public TngSerialPort(String name, String params) throws Exception
    {
        this.name = name;
        // The text must split into exactly four parts. For example "9600,N,8,1" gives 9600 baud,
        // no parity, 8 data bits and one stop bit. A non-numeric baud rate or data-bit count
        // throws NumberFormatException from parseInt.
        String[] p = params.split(",");
        if (p.length != 4)
            throw new TngException(Nat.x("Neplatné parametre sériového portu %1: %2", name, params));
        int baud = Integer.parseInt(p[0].trim());
        int parity = parity(p[1].trim().toUpperCase());
        int dataBits = Integer.parseInt(p[2].trim());
        String sb = p[3].trim();
        // Only "2" and "1.5" are matched; any other stop-bit text, including "1", selects one stop
        // bit.
        int stopBits = sb.equals("2") ? SerialPort.TWO_STOP_BITS : sb.equals("1.5") ? SerialPort.ONE_POINT_FIVE_STOP_BITS : SerialPort.ONE_STOP_BIT;
        SerialPort sp = SerialPort.getCommPort(name);
        sp.setComPortParameters(baud, dataBits, stopBits, parity);
        sp.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED);
        if (!sp.openPort())
            throw new TngException(Nat.x("Nie je možné otvoriť sériový port %1", name));
        port = sp;
    }

    /**
     * Expects the already trimmed, upper-cased letter; "N" and any letter not listed map to no
     * parity.
     */
    private static int parity(String p)
    {
        switch (p)
        {
            case "E":
                return SerialPort.EVEN_PARITY;
            case "O":
                return SerialPort.ODD_PARITY;
            case "M":
                return SerialPort.MARK_PARITY;
            case "S":
                return SerialPort.SPACE_PARITY;
            default:
                return SerialPort.NO_PARITY;
        }
    }

    /** Mena seriovych portov v systeme, ktore sa daju pouzit s parametrami params. */
    public static String[] getPorts(String params)
    {
        SerialPort[] ports = SerialPort.getCommPorts();
        String[] names = new String[ports.length];
        for (int i = 0; i < ports.length; i++)
            names[i] = ports[i].getSystemPortName();
        return names;
    }

    /**
     * Reads the field into a local once, so the null check and the returned object are the same
     * even if close() clears the field meanwhile.
     */
    private SerialPort opened() throws TngException
    {
        SerialPort sp = port;
        if (sp == null)
            throw new TngException(Nat.x("Sériový port %1 je zatvorený", name));
        return sp;
    }

    public void sendAndFlush(TngBytes bytes) throws Exception
    {
        SerialPort sp = opened();
        int n = sp.writeBytes(bytes.getBytes(), bytes.length());
        // writeBytes returns the count actually written; anything short of the full buffer is
        // reported as a write error.
        if (n != bytes.length())
            throw new TngException(Nat.x("Chyba pri zápise na sériový port %1", name));
        // pocka, kym odidu vsetky bajty (najviac 2 s)
        for (int i = 0; i < 200 && sp.bytesAwaitingWrite() > 0; i++)
            Thread.sleep(10);
    }

    /** Jeden bajt; ak nepride do timeout ms, SocketTimeoutException. */
    public char recvChar(int timeout) throws Exception
    {
        SerialPort sp = opened();
        // Set before each read because callers pass different timeouts. Math.max raises a zero or
        // negative timeout to 1 ms.
        sp.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, Math.max(1, timeout), 0);
        byte[] b = new byte[1];
        int n = sp.readBytes(b, 1);
        // A negative count is a port error, while zero bytes means the timeout passed. The timeout
        // is thrown as SocketTimeoutException, the same type TngSocket.recvChar lets through, so
        // callers can handle both devices alike.
        if (n < 0)
            throw new TngException(Nat.x("Chyba pri čítaní zo sériového portu %1", name));
        if (n == 0)
            throw new SocketTimeoutException(Nat.x("Sériový port %1 neodpovedá", name));
        // Masking with 0xFF turns bytes above 127 into chars 128 to 255 instead of sign-extended
        // values.
        return (char) (b[0] & 0xFF);
    }

    /** Zatvori port (opakovane volanie nevadi). */
    public synchronized void close()
    {
        if (port == null)
            return;
        port.closePort();
        port = null;
    }
}
