package kasa.library;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * TCP spojenie na zariadenie: posielanie bajtov a citanie po znakoch s casovym limitom.
 * Chyba citania/zapisu (nie timeout) oznaci spojenie ako chybne.
 */
public class TngSocket
{
    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;
    private boolean errorRW;

    /** Pripojenie na host:port, timeout pripojenia v ms. */
    public TngSocket(String host, int port, int timeout) throws IOException
    {
        socket = new Socket();
        try
        {
            socket.connect(new InetSocketAddress(host, port), timeout);
            socket.setTcpNoDelay(true);
            in = socket.getInputStream();
            out = socket.getOutputStream();
        }
        catch (IOException e)
        {
            socket.close();
            throw e;
        }
    }

    public void close() throws IOException
    {
        socket.close();
    }

    public boolean isErrroRW()
    {
        return errorRW;
    }

    public void setErrorRW()
    {
        errorRW = true;
    }

    private void send(byte[] bytes, int length) throws IOException
    {
        try
        {
            out.write(bytes, 0, length);
            out.flush();
        }
        catch (IOException e)
        {
            errorRW = true;
            throw e;
        }
    }

    public void sendAndFlush(TngBytes bytes) throws IOException
    {
        send(bytes.getBytes(), bytes.length());
    }

    public void sendAndFlush(char c) throws IOException
    {
        send(new byte[]{(byte) c}, 1);
    }

    /** Precita jeden bajt; po timeout ms vyhodi SocketTimeoutException. */
    public char recvChar(int timeout) throws IOException
    {
        int b;
        try
        {
            socket.setSoTimeout(Math.max(1, timeout));
            b = in.read();
        }
        catch (SocketTimeoutException e)
        {
            throw e;
        }
        catch (IOException e)
        {
            errorRW = true;
            throw e;
        }
        if (b < 0)
        {
            errorRW = true;
            throw new IOException(Nat.x("Spojenie bolo ukončené druhou stranou"));
        }
        return (char) b;
    }

    /** Precita jeden bajt a prida ho do buffera. */
    public char recvChar(TngBytes bytes, int timeout) throws IOException
    {
        char c = recvChar(timeout);
        bytes.add(c);
        return c;
    }

    /** Cita do buffera, kym neprichadzaju dalsie bajty dlhsie ako timeout ms. */
    public void recvAllToTimeout(TngBytes bytes, int timeout) throws IOException
    {
        try
        {
            while (true)
                recvChar(bytes, timeout);
        }
        catch (SocketTimeoutException e)
        {
            // koniec dat
        }
    }
}
