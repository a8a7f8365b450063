/*
 * Keeps one socket to the game daemon open, reconnecting and pinging as needed. run() starts a
 * HandlerThread whose Handler writes posted lines through sendLine. It then loops: once a second,
 * while set() is true, it connects on the port for the current language, polls every 100 ms, and
 * hands each received line to base.parseLine. Status changes are reported to base. sendLine and
 * the poll loop share the timeout counter, and set(false) or a failed write ends the current
 * connection.
 */
package net.melrilor.scrabblet;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

import net.melrilor.scrablib.Scrablib;
import net.melrilor.scrablib.XMLEvent;

public class Link extends Thread {

	private int language = 0;
	private Scrabblet base;
	private boolean setSock = true;
	/**
	 * Seconds awaiting an answer. Each sendLine with to=true adds one, each polled second adds one
	 * once it is above zero, and any incoming data resets it to 0.
	 */
	private int timeout = 0;

	private Socket sock;
	// The host can be pointed elsewhere with the system property scrabd.host.
	private static final String LINK_SCRABD = "scrabd.example";
	private static final int LINK_TIMEOUT = 10;
	private static final int LINK_TIMEWAIT = 100; // en millisecondes
    private static final int LINK_TIMEWAIT_RELINK = 1000; // en millisecondes

	private PrintWriter out;

	public static final int LINK_STATUS_INIT = 0;
	public static final int LINK_STATUS_DISCONNECTED = 1;
	public static final int LINK_STATUS_CONNECTED = 2;
	public static final int LINK_STATUS_GOTCHALLENGE = 3;
	public static final int LINK_STATUS_AUTHTRY = 4;
	public static final int LINK_STATUS_AUTHNEEDED = 5;
	public static final int LINK_STATUS_AUTHFAILED = 6;
	public static final int LINK_STATUS_AUTHED = 7;

	public static final int THREADMSG_LINK_RAW = 1;

	private HandlerThread linkThread;
	private Handler linkHandler;

	public Link(Scrabblet b) {
		language = b.lang();
		base = b;
	}

	@Override
	public void run() {
		linkThread = new HandlerThread("LinkHandlerThread");
		linkThread.start();

		Looper looper = linkThread.getLooper();
		// A THREADMSG_LINK_RAW message carries the line in obj and is written on linkThread;
		// getLinkHandler returns null until run() gets here.
		linkHandler = new Handler(looper) {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case THREADMSG_LINK_RAW:
					sendLine((String) msg.obj);
					break;
				}
			}
		};

		base.updateLinkStatus(LINK_STATUS_INIT);
		while (true) {
			try {
				Thread.sleep(LINK_TIMEWAIT_RELINK);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}

			if (set()) {
				try {
					// 1. Connexion
					int port = 0;
					switch (language) {
					case Scrabblet.SCRABBLET_LANGUAGE_FR:
						port = Scrablib.SCRABD_PORT_FRENCH;
						break;
					case Scrabblet.SCRABBLET_LANGUAGE_EN:
						port = Scrablib.SCRABD_PORT_ENGLISH;
						break;
					default:
						break;
					}

					// A language other than 1 or 2 ends this thread and linkThread for good, with
					// no status update.
					if (port == 0) {
						linkThread.quit();
						return;
					}

					sock = new Socket(System.getProperty("scrabd.host", LINK_SCRABD), port);
					out = new PrintWriter(sock.getOutputStream());

					if (sock.isBound())
						base.updateLinkStatus(LINK_STATUS_CONNECTED);

					int timein = 1, sec = 0;
					while (true) {
						try {
							Thread.sleep(LINK_TIMEWAIT);
						} catch (InterruptedException ex) {
							ex.printStackTrace();
						}

						// set(false) nulls sock from another thread, which ends this loop; s keeps
						// the socket that was checked.
						Socket s = sock;
						if (s == null)
							break;

						InputStream is = s.getInputStream();
						if (is.available() > 0) {
							BufferedReader in = new BufferedReader(
									new InputStreamReader(is));
							parseLines(in);

							if (!s.isBound())
								break;
							else {
								base.networkIsActive(true);
								timein = 1;
								timeout = 0;
							}
						}

						sec += LINK_TIMEWAIT;
						// sec restarts at 1, so the next second is marked after ten more sleeps (1
						// + 10 × 100 = 1001).
						if (sec >= 1000) {
							timein++;

							if (timeout > 0)
								timeout++;

							// Example: with no incoming data, timein reaches 10 about nine seconds
							// after the last data and one ping goes out, which sets timeout to 1.
							// timeout then rises each second, and from 5 on a ping goes out every
							// second until data arrives.
							if (timeout > 4 || timein == 10) {
								sendLine(XMLEvent.generate("daemon",
										XMLEvent.generate("ping", 42), false), true,
										false);
							}

							sec = 1;
						}
					}

					base.updateLinkStatus(LINK_STATUS_DISCONNECTED);
					if (sock != null)
						sock.close();
				} catch (UnknownHostException e) {
					base.updateLinkStatus(LINK_STATUS_DISCONNECTED);
					Scrabblet.log("linkThread, perte du reseau (UHE): "
							+ e.toString(), 3);
				} catch (IOException e) {
					base.updateLinkStatus(LINK_STATUS_DISCONNECTED);
					Scrabblet.log("linkThread, soucis avec le reseau (IO): "
							+ e.toString(), 3);
				}
			}
		}
	}

	/**
	 * Returns when nothing is ready, at end of stream, or when a read throws, since the caught
	 * exception leaves line null.
	 */
	private void parseLines(BufferedReader in)
	{
        while (true) {
            String line = null;

            try {
                if (in.ready()) {
                    line = in.readLine();
                } else
                    return;
            } catch (IOException e) {
            }

            if (line == null)
                return;

            base.parseLine(line);
        }
    }

	public Handler getLinkHandler() {
		return linkHandler;
	}

	public void sendLine(String line) {
		sendLine(line, true);
	}

	public void sendLine(String line, boolean to) {
		sendLine(line, to, true);
	}

	public void sendLine(String line, boolean to, boolean logit) {
		if (out != null) {
			if (logit == true)
				Scrabblet.log("Out: " + line, 9);

			if (to == true) {
				timeout++;
				base.networkIsActive(false);
			}

			out.println(line);
			out.flush();
			// PrintWriter reports write failures only through checkError. Closing the socket makes
			// the poll loop's next getInputStream throw, which ends the connection.
			if (out.checkError()) {
				try {
					sock.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * setSock stays true, so run() reports the drop and reconnects after its one-second wait;
	 * set(false) keeps the link offline instead.
	 */
	public void disconnect() {
		try {
			sock.close();
		} catch (IOException e) {
		}
	}

	/**
	 * set(false) also clears sock, so the poll loop exits on its next check and the outer loop
	 * stops reconnecting until set(true).
	 */
	public void set(boolean sw) {
		setSock = sw;

		if (setSock == false && sock != null) {
			try {
				sock.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			sock = null;
		}
	}

	public boolean set() {
		return setSock;
	}
}
