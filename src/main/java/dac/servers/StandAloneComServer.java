package dac.servers;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.maguire.mlan.Mlan;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

/**
 * Bridges one TCP client at a time to a serial port: run forwards each client command to the port,
 * and serialEvent streams the port's reply back to that client's socket.
 */
public class StandAloneComServer extends ComServer
	implements SerialPortDataListener, Runnable
{
	private static final long TIMEOUT = 2000L;
	
	private ServerSocket comServerSocket;
	private volatile boolean shutdown;
	private volatile OutputStream socketOut;
	
	public StandAloneComServer(final String spec)
		throws IOException
	{
		// For example, "COM3:5000:9600" gives serial port COM3, TCP port 5000 and 9600 baud.
		// Tokens after the third are ignored.
		final String[] token = spec.split(":");
		if (token.length < 3){
			throw new IllegalArgumentException(
					"Must specify COMx:port:baudrate");
		}
		
		final String portName = token[0];
		final String portNumber = token[1];
		final int baudRate = Integer.parseInt(token[2]);

		this.comServerSocket = new ServerSocket(Integer.parseInt(portNumber));
		
		try {
			if (this.openComPort(portName, baudRate)){
				this.serialPort.addDataListener(this);
			} else {
				// If the serial port fails to open, the listening socket is closed and no server is
				// made.
				this.comServerSocket.close();
				throw new IOException("Unable to open " + portName);
			}
		} catch (RuntimeException | IOException e){
			this.comServerSocket.close();
			throw e;
		}
	}

	@Override
	public void run()
	{
		final byte[] buffer = new byte[1024];
		short commandLength = 0;
		
		while (!this.shutdown){
			Socket socket = null;
			try
			{
				try {
					socket = this.comServerSocket.accept();
				} catch (SocketException e){
					continue;
				}
				
				final long startTime = System.currentTimeMillis();
				long now;
				
				final OutputStream socketOut = socket.getOutputStream();
				// serialEvent writes to this field, so replies always go to the most recently
				// accepted client.
				this.socketOut = socketOut;
				final DataInputStream stream
					= new DataInputStream(socket.getInputStream());
				int count = 0;
				
				// Read data from client until we have at least a command code.
				now = System.currentTimeMillis();
				while ((now - startTime) < TIMEOUT && count < 3)
				{
					if (stream.available() > 0)
					{
						buffer[count] = (byte) stream.readUnsignedByte();
						
						// Once the second byte arrives, buffer[1] is the command code. It fixes
						// the command and response lengths, resets the forwarded-byte count and
						// records this thread for serialEvent to interrupt.
						if (++count == 2) {
							this.commandCode = buffer[1];
							commandLength = Mlan.getCommandLength(this.commandCode);
							this.respLen = Mlan.getResponseLength(this.commandCode);
							this.tbr = 0;
							this.currentThread = Thread.currentThread();
						}
					}
					
					now = System.currentTimeMillis();
				}
				
				if ((now - startTime) > TIMEOUT){
					socket.close();
					continue;
				}
				
				// Close connection if the command does not fit the buffer
				if (commandLength < 0 || commandLength > buffer.length){
					socket.close();
					continue;
				}
				
				// Read data from client until we have a complete command or
				// until we time out.
				while ((now - startTime) < TIMEOUT && count < commandLength)
				{
					if (stream.available() > 0){
						buffer[count++] = (byte) stream.readUnsignedByte();
					}
					
					now = System.currentTimeMillis();
				}
				
				// Close connection if not enough data was read
				if (count < commandLength){
					socket.close();
					continue;
				}
				
				// Send command to M-Lan. An interrupt left by an earlier reply or by stray serial
				// data must not end this command's wait.
				Thread.interrupted();
				this.serialOutStream.write(buffer, 0, commandLength);
				
				// Keep the connection open for TIMEOUT time, because a
				// response to the command may arrive from the serial port.
				// If we close it right after sending the command, the
				// response will not reach the client. The serial listener
				// interrupts this sleep once the full response was sent.
				final long endTime = System.currentTimeMillis();
				try
				{
					// The sleep happens only while this connection is still within TIMEOUT of its
					// accept time.
					if ((startTime + TIMEOUT) - endTime > 0){
						Thread.sleep(TIMEOUT);
					}
				}
				catch (InterruptedException e) {}
				
				socketOut.close();
				stream.close();
				socket.close();
			}
			catch (IOException e) {
				e.printStackTrace();
				try {
					if (socket != null) socket.close();
				} catch (IOException ignored) {}
			}
		}
	}
	
	@Override
	public void shutdown()
	{
		// The flag is set before the socket is closed, so the SocketException from accept ends the
		// loop.
		this.shutdown = true;
		
		try {
			if (this.comServerSocket != null){
				this.comServerSocket.close();
				this.comServerSocket = null;
			}
		} catch (IOException e){
		}
		
		super.shutdown();
	}
	
	public static void main(String[] args)
	{
		if (args.length < 1) {
			System.out.println("Usage: COMx:<port>:<baud rate> COMx:<port>:<baud rate>");
			System.exit(0);
		}

		try {
			new Thread(new StandAloneComServer(args[0])).start();
			
			if (args.length > 1){
				new Thread(new StandAloneComServer(args[1])).start();
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void serialEvent(SerialPortEvent event)
	{
		if (event.getEventType() != SerialPort.LISTENING_EVENT_DATA_AVAILABLE)
			return;
		
		final short responseLength = Mlan.getResponseLength(commandCode);
		try
		{
			if (commandCode == 0x10 || commandCode == 0x11)
			{
				while (tbr < responseLength && serialInStream.available() > 0)
				{
					// The second response byte decides whether the reply is padded.
					if (tbr == 1)
					{
						final int function = serialInStream.read() & 0x00ff;
						this.socketOut.write(function);
						tbr++;
						
						// Pad the response with zeros up to 58 bytes when
						// the second byte has this value.
						if ((this.commandCode == 0x10 && function == 0x20) ||
							(this.commandCode == 0x11 && function == 0x22))
						{
							// 0x3A is 58, so padding stops after byte index 57, counting the bytes
							// already forwarded.
							while (this.tbr < 0x3A){
								this.socketOut.write(0x00);
								this.tbr++;
							}
						}
					}
					else
					{
						this.socketOut.write(serialInStream.read() & 0x00ff);
						tbr++;
					}
				}
			}
			else
			{
				while (tbr < responseLength && serialInStream.available() > 0)
				{
					this.socketOut.write(serialInStream.read() & 0x00ff);
					tbr++;
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		// Interrupting the run thread ends its post-command sleep, so the socket closes as soon as
		// the whole response has been forwarded.
		if (tbr >= responseLength && currentThread != null){
			currentThread.interrupt();
		}
	}

	@Override
	public int getListeningEvents()
	{
		return SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
	}
}
