/*
 * Chat client applet that reads its applet parameters into connection settings, colors and flags,
 * builds a login form, and then loads a configuration from baseUrl that replaces entries of the
 * messages table and the port. connect opens a socket to the code-base host, builds a ChatPanel,
 * shows it in a ChatFrame or inside the applet, creates the MessageReader and KeepAliveThread, and
 * sends a login command. handleServerLine splits one server line into a numeric code and
 * parameters and dispatches on the code. Outgoing text is written as writeUTF records through
 * sendCommand, sendMessage and writeLine. disconnect undoes the connection and resets the session
 * flags. Order matters: readParameters must run before the form is built, and loadConfig must run
 * before connect.
 */
package drameno.okchat.client;

import drameno.okchat.ChatFrame;
import drameno.okchat.ChatPanel;
import drameno.okchat.InfoDialog;
import drameno.okchat.KeepAliveThread;
import drameno.okchat.MessageReader;
import drameno.okchat.PopupWindow;
import drameno.okchat.SoundPlayer;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Window;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

public class Client extends Applet implements Runnable {
    /**
     * Both streams wrap the socket and are assigned in connect. Until then they are null, and the
     * write methods catch the NullPointerException, so anything written earlier is dropped without
     * notice.
     */
    protected DataInputStream input = null;
    protected DataOutputStream output = null;
    protected Socket socket;
    /**
     * port defaults to 5347 and can be replaced by an applet parameter and later by a config
     * entry. userType and limit go into the login command. mode is chosen from the locale
     * parameter (0, 1 or 2) and passed to ChatPanel.
     */
    public int port, fontSize, userType, mode, limit;
    public TextArea chatArea;
    /**
     * nickname and channel are first taken from the form or the parameters, then replaced by the
     * values the server returns in replies 100 and 340. locale starts at encodedStrings[47]; the
     * static array already exists when this instance initializer runs.
     */
    public String nickname, password, channel, clientTag, locale = encodedStrings[47];
    /**
     * Set to 270 in the static block. It is sent at the end of the login command and passed to
     * ChatFrame.
     */
    public static int protocolVersion;
    public String fontName;
    /**
     * Only the constructor assigns connected here, and sendMessage branches on it. Server replies
     * 350 and 360 switch sendRaw and encrypted together.
     */
    public boolean connected,
            sendRaw,          // Can send server a raw message w/ no code
            encrypted,
            autoJoin,         // Automatically join designated channel?
            quiet,
            standalone,
            serverReady;
    /**
     * Both flags start true. showJoinMessages gates join and channel lines and the generic text of
     * handleNumericReply. showNotices gates reply 1999.
     */
    public boolean showJoinMessages = true,
            showNotices = true,
            compact;          // Embed the chat panel in the applet instead of a frame
    /**
     * messages is a positional text table: loadConfig seeds indices 0 to 36, applyConfigEntry
     * overwrites them, and handlers read them by number. ignoreList holds sender names whose lines
     * are dropped by the default branch of handleServerLine.
     */
    public Vector messages, ignoreList;
    /**
     * Maps a nickname to a PopupWindow. An entry is closed and removed when that user leaves
     * (reply 240), and every entry is closed on disconnect.
     */
    public Hashtable windows;
    /**
     * Created anew for each connection in connect and set to null in disconnect. Every server
     * handler dereferences it, so lines that arrive before connect has built it would throw.
     */
    public ChatPanel chatPanel;
    /**
     * Resolved in readParameters. loadConfig resolves the config file name against it.
     */
    public URL baseUrl;
    public ChatFrame frame;
    public Color primaryColor, primaryText,
            secondaryColor, secondaryText,
            accentColor, accentText,
            highlightColor, highlightText,
            tertiaryColor,
            borderColor, panelColor, panelText;
    /**
     * Set only by the log parameter in readParameters, and true only on an exact match.
     */
    public boolean logEnabled = false;
    /**
     * The reader gets the socket input stream in connect. The pinger gets this client and
     * pingInterval, and disconnect stops it and sets it to null.
     */
    private MessageReader reader; // Server listener thread
    private KeepAliveThread pinger;
    private Label statusLabel, titleLabel;
    private TextField nickField, passwordField;
    private Panel loginPanel;
    private Button connectButton;
    private String lastError = null, sessionKey;
    private String targetPage;
    /**
     * Filled in the static block. loadSplash loads splashUrl at start-up and errorPage after a
     * failed connection.
     */
    private static String errorPage, splashUrl;
    private Color background, foreground;
    private Image splashImage;
    /**
     * Written by stop with the current time.
     */
    private long lastStopTime;
    /**
     * binaryProtocol is false from the constructor, so loadConfig takes the line-based text
     * branch. splashLoaded keeps loadSplash from loading twice.
     */
    private boolean binaryProtocol,
            splashLoaded;
    /**
     * Session state flags. ready is set by reply 100, userListReceived by 200, pendingAuth by 300
     * and motdShown by 380; disconnect clears all of them.
     */
    public boolean active,
            ready,
            listening,
            pendingAuth,
            userListReceived,
            motdShown;
    boolean accepting;
    public boolean waiting;
    public boolean enabled = true;
    public boolean socketOpen = false;
    public boolean closing = false;
    /**
     * In milliseconds, so 8000 means eight seconds. It is handed to KeepAliveThread.
     */
    public int pingInterval;
    /**
     * host is filled from the code base and is the only server connect dials. It is also shown in
     * frame titles and status lines.
     */
    String defaultRoom, host;
    public Vector activeUsers;
    /**
     * Read in readParameters. The chat frame is sized to the screen less 100 by 120 pixels.
     */
    Dimension screenSize;
    /**
     * Read from a system property in init when not standalone, and appended as the last field of
     * the login command.
     */
    public String systemInfo;
    public ResourceBundle bundle;
    public static boolean debugEnabled;


    /**
     * Sets defaults only. readParameters runs later in init and can replace most of them, so a
     * default changed here is only the fallback.
     */
    public Client() {
        port = 5347;
        nickname = "";
        password = "";
        channel = "";

        // The streams stay null until connect, which is what lets the write methods catch
        // NullPointerException before a connection exists.
        input = null;
        output = null;
        standalone = false;
        connected = false;
        sendRaw = true;
        encrypted = true;
        quiet = false;
        autoJoin = true;
        // The capacity arguments only size the backing arrays. loadConfig adds the 37 entries that
        // give the message indices their meaning.
        messages = new Vector(30, 2);
        ignoreList = new Vector(2, 2);
        windows = new Hashtable(5);
        ready = false;
        listening = true;
        pendingAuth = false;
        userListReceived = false;
        motdShown = false;
        accepting = true;
        serverReady = false;
        waiting = false;
        active = false;
        pingInterval = 8 * 1000;
        compact = false;
        binaryProtocol = false;

        clientTag = "";

        defaultRoom = encodedStrings[48];

        host = "";
    }

    /**
     * A socket left from an earlier init is closed first; if closing throws, init stops there
     * without building anything. After that the order is fixed: readParameters creates statusLabel
     * and titleLabel, which are styled a few lines on.
     */
    public void init() {
        if (socket != null)
            try {
                socket.close();
            } catch (Exception e) {
                return;
            }

        // Must come first: it sets the colors, labels, standalone flag and baseUrl that the rest
        // of init uses.
        readParameters();

        // The bundle without a locale is loaded first, so if the locale-specific lookup below
        // throws, the default bundle stays in use. handleServerLine reads from it for reply 1999.
        bundle = ResourceBundle.getBundle(encodedStrings[61]);
        try {
            // Uses only the language part: country and variant are empty strings.
            Locale localeObj = new Locale(locale, "", "");
            bundle = ResourceBundle.getBundle(encodedStrings[61], localeObj);
        } catch (Exception e) {
            System.out.println(encodedStrings[59] + e);
        }

        if (!standalone)
            loadSplash(splashUrl);

        // The login view uses FlowLayout. showChatWindow switches to BorderLayout in compact mode,
        // and disconnect switches back.
        setLayout(new FlowLayout());

        titleLabel.setBackground(background);
        titleLabel.setForeground(foreground);

        // p stacks the two labels and q stacks the nick and password fields. Both use BorderLayout
        // with region names taken from encodedStrings.
        Panel p, q;
        p = new Panel();
        p.setLayout(new BorderLayout());
        p.setBackground(background);
        p.add(encodedStrings[63], statusLabel);
        p.add(encodedStrings[58], titleLabel);

        nickField = new TextField(30);
        nickField.setBackground(background);
        passwordField = new TextField(30);
        passwordField.setBackground(background);
        passwordField.setForeground(foreground);

        q = new Panel();
        q.setBackground(background);
        q.setLayout(new BorderLayout());
        q.add(encodedStrings[63], nickField);
        q.add(encodedStrings[58], passwordField);

        // The button label is encodedStrings[45]. action starts a connection only while the label
        // still equals that entry.
        connectButton = new Button(encodedStrings[45]);
        connectButton.setBackground(background);
        connectButton.setForeground(foreground);

        Container loginLabelPanel;
        Panel buttonPanel;
        loginLabelPanel = new Panel();
        loginLabelPanel.setLayout(new BorderLayout());
        loginLabelPanel.add(encodedStrings[66], p);
        loginLabelPanel.add(encodedStrings[1], q);

        buttonPanel = new Panel();
        buttonPanel.setBackground(background);
        buttonPanel.add(connectButton);

        Panel displayArea = new Panel();
        displayArea.setBackground(background);
        displayArea.setLayout(new BorderLayout());
        // Status and diagnostic text before and during connection goes here. connect and
        // loadConfig append to it unless the client is standalone.
        chatArea = new TextArea("", 5, 30);
        chatArea.setBackground(background);
        displayArea.add(encodedStrings[1], chatArea);

        // Nesting: labels and fields sit above the button, and that block sits above the status
        // TextArea. Only loginPanel is added to the applet, so it can be removed and shown again
        // as one unit.
        Container loginPanelTmp = new Panel();
        loginPanelTmp.setLayout(new BorderLayout());
        loginPanelTmp.add(encodedStrings[63], loginLabelPanel);
        loginPanelTmp.add(encodedStrings[1], buttonPanel);

        loginPanel = new Panel();
        loginPanel.setLayout(new BorderLayout());
        loginPanel.add(encodedStrings[1], loginPanelTmp);
        loginPanel.add(encodedStrings[58], displayArea);

        setBackground(background);
        setForeground(foreground);
        add(encodedStrings[63], loginPanel);

        // Pre-fills the form with the values read from the parameters. connect reads the form
        // back, unless standalone.
        nickField.setText(nickname);
        passwordField.setText(password);

        nickField.requestFocus();
        nickField.selectAll();

        // Version and system lines are printed only when a login form is visible. In standalone
        // mode systemInfo is not read here.
        if (!standalone) {
            systemInfo = System.getProperty(encodedStrings[68]);

            System.out.println(encodedStrings[64] + protocolVersion +
                    encodedStrings[67] + encodedStrings[60]);

            chatArea.appendText(encodedStrings[64] + protocolVersion + "\n");
            chatArea.appendText(encodedStrings[62]);
            chatArea.appendText(encodedStrings[69] + systemInfo + "\n");
            chatArea.appendText(encodedStrings[65]);
        }

        // Runs after the UI exists because its error paths append to chatArea. It also has to run
        // before connect, which reads messages by index.
        loadConfig();

        // Called directly on the init thread; no Thread is started. Only in standalone mode does
        // this connect at once, so a blocking socket open would hold up init.
        run();
    }

    /**
     * Loads and waits for one image, at most once while splashLoaded is true. connect clears that
     * flag before loading errorPage so the error image does get loaded.
     */
    private void loadSplash(String url) {
        try {
            if (!splashLoaded) {
                // Asks for a repaint first, so paint can fill the area while the image loads.
                repaint();

                MediaTracker tracker = new MediaTracker(this);

                // With a null url nothing is added to the tracker. waitForID(0) then returns at
                // once and isErrorAny is false, so splashLoaded becomes true while splashImage may
                // still be null; paint checks both.
                if (url != null) {
                    splashImage = loadImage(url);

                    if (splashImage != null)
                        tracker.addImage(splashImage, 0);
                }

                // Blocks the calling thread until image ID 0 finishes loading. splashLoaded stays
                // false if any tracked image reported an error.
                try {
                    tracker.waitForID(0);

                    splashLoaded = !tracker.isErrorAny();
                } catch (Exception e) {
                    System.out.println(e.toString());
                }
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    public String getAppletInfo() {
        return encodedStrings[122];
    }

    /**
     * Resolves the name against the page URL. A MalformedURLException passes up to the outer catch
     * in loadSplash.
     */
    private Image loadImage(String name) throws MalformedURLException {
        Image image = getImage(new URL(getDocumentBase(), name));

        return image;
    }

    /**
     * Stretches the splash image to the applet size over white. drawImage returns false while the
     * image is still incomplete, and the repaint call then asks for another pass.
     */
    public void paint(Graphics g) {
        if (splashImage != null && splashLoaded) {
            int width = getSize().width;
            int height = getSize().height;
            if (!g.drawImage(splashImage, 0, 0, width, height, Color.white, null))
                repaint();
        } else {
            g.setColor(Color.white);
            g.fillRect(0, 0, getSize().width, getSize().height);
        }
    }

    /**
     * Reads every applet parameter into the fields. Missing or unparsable values keep defaults,
     * except limit. It also creates statusLabel and titleLabel, which init needs.
     */
    private void readParameters() {
        boolean tmpBool;
        String tmpStr;

        // An empty host means the code base has no host part, as with a file URL. That choice
        // selects which branch below builds baseUrl.
        host = getCodeBase().getHost();

        screenSize = getToolkit().getScreenSize();

        // Cuts the page URL back to a directory and a scheme-plus-host prefix. The config
        // parameter is then resolved against one of them.
        String aBase = getDocumentBase().toString();
        int idx = aBase.lastIndexOf("");

        if ((aBase.lastIndexOf("")) > idx)
            aBase = aBase.substring(0, idx) + "";

        String hostBase = aBase.substring(0, aBase.indexOf(""));

        hostBase = hostBase + encodedStrings[157] + host;

        // The config location parameter. A missing value becomes empty and, on a hosted page,
        // resolves to the page directory.
        tmpStr = getParameter(encodedStrings[160]);

        if (tmpStr == null)
            tmpStr = "";

        tmpBool = host.equals("");

        // Local pages resolve the parameter against the page directory. Hosted pages resolve it
        // against the host root when it starts with the prefix, and against the page directory
        // otherwise.
        if (tmpBool) {
            String pageBase = aBase.substring(0, aBase.lastIndexOf(""));

            if (tmpStr.equals(""))
                tmpStr = pageBase + "";
            else if (tmpStr.startsWith(""))
                tmpStr = pageBase + tmpStr + "";
            else
                tmpStr = pageBase + "" + tmpStr + "";
        } else if (tmpStr.equals(""))
            tmpStr = aBase;
        else if (tmpStr.startsWith(""))
            tmpStr = hostBase + tmpStr + "";
        else
            tmpStr = aBase + tmpStr + "";

        // On a malformed result baseUrl stays null. loadConfig's URL construction then fails and
        // the whole config load ends in its outer catch.
        try {
            baseUrl = new URL(tmpStr);
        } catch (Exception e) {
            System.out.println(e.toString());
        }

        // A missing or non-numeric port parameter leaves the current port unchanged.
        try {
            tmpStr = getParameter(encodedStrings[151]);

            if (tmpStr != null)
                port = Integer.parseInt(tmpStr);
        } catch (Exception e) {
        }

        // Each color parameter carries up to two tokens: a fill color, then a text color. A
        // missing token keeps its default, and parseColor gives black for bad text. For example, a
        // single token 0A85C4 sets only the fill, to (10,133,196).
        primaryColor = new Color(10, 133, 196);
        primaryText = Color.black;
        tmpStr = getParameter(encodedStrings[165]);

        if (tmpStr != null) {
            StringTokenizer st = new StringTokenizer(tmpStr,
                    "");

            if (st.hasMoreTokens())
                primaryColor = parseColor(st.nextToken());

            if (st.hasMoreTokens())
                primaryText = parseColor(st.nextToken());
        }

        secondaryColor = new Color(10, 133, 196);
        secondaryText = new Color(255, 255, 0);
        tmpStr = getParameter(encodedStrings[149]);

        if (tmpStr != null) {
            StringTokenizer st = new StringTokenizer(tmpStr,
                    "");

            if (st.hasMoreTokens())
                secondaryColor = parseColor(st.nextToken());

            if (st.hasMoreTokens())
                secondaryText = parseColor(st.nextToken());
        }

        // background and foreground color the login form built in init. They are not used for the
        // chat panel.
        background = new Color(255, 255, 226);
        foreground = Color.black;
        tmpStr = getParameter(encodedStrings[172]);

        if (tmpStr != null) {
            StringTokenizer st = new StringTokenizer(tmpStr,
                    "");

            if (st.hasMoreTokens())
                background = parseColor(st.nextToken());

            if (st.hasMoreTokens())
                foreground = parseColor(st.nextToken());
        }

        accentColor = new Color(180, 180, 255);
        accentText = new Color(248, 94, 94);
        tmpStr = getParameter(encodedStrings[154]);

        if (tmpStr != null) {
            StringTokenizer st = new StringTokenizer(tmpStr,
                    "");

            if (st.hasMoreTokens())
                accentColor = parseColor(st.nextToken());

            if (st.hasMoreTokens())
                accentText = parseColor(st.nextToken());
        }

        highlightColor = new Color(218, 102, 113);
        highlightText = new Color(113, 102, 218);
        tmpStr = getParameter(encodedStrings[156]);

        if (tmpStr != null) {
            StringTokenizer st = new StringTokenizer(tmpStr,
                    "");

            if (st.hasMoreTokens())
                highlightColor = parseColor(st.nextToken());

            if (st.hasMoreTokens())
                highlightText = parseColor(st.nextToken());
        }

        panelColor = new Color(66, 80, 155);
        panelText = Color.yellow;
        tmpStr = getParameter(encodedStrings[163]);

        if (tmpStr != null) {
            StringTokenizer st = new StringTokenizer(tmpStr,
                    "");

            if (st.hasMoreTokens())
                panelColor = parseColor(st.nextToken());

            if (st.hasMoreTokens())
                panelText = parseColor(st.nextToken());
        }

        // The compact parameter puts the chat panel inside the applet instead of a frame. Both
        // branches then read the nickname parameter.
        tmpStr = getParameter(encodedStrings[158]);

        if (tmpStr != null) {
            if (tmpStr.equals(encodedStrings[168]))
                compact = true;

            tmpStr = getParameter(encodedStrings[142]);
        } else
            tmpStr = getParameter(encodedStrings[142]);

        // A nickname parameter of exactly one space is ignored, so the field starts empty.
        if (tmpStr != null && !tmpStr.equals(" "))
            nickname = tmpStr;

        tmpStr = getParameter(encodedStrings[153]);

        if (tmpStr != null)
            password = tmpStr;

        tmpStr = getParameter(encodedStrings[148]);

        if (tmpStr != null)
            channel = tmpStr;

        // autoJoin is false only when the parameter equals encodedStrings[146]. Absence or any
        // other value gives true, and connect then sends command 180.
        tmpStr = getParameter(encodedStrings[144]);

        if (tmpStr == null)
            autoJoin = true;
        else if (tmpStr.equals(encodedStrings[146]))
            autoJoin = false;
        else
            autoJoin = true;

        // A missing or non-numeric value gives user type 0.
        tmpStr = getParameter(encodedStrings[147]);

        if (tmpStr == null)
            userType = 0;
        else
            try {
                userType = Integer.parseInt(tmpStr);
            } catch (Exception e) {
                userType = 0;
            }

        // The raw-send and encryption parameters can only set their flags to true, and each read
        // chains to the next parameter's lookup.
        tmpStr = getParameter(encodedStrings[152]);

        if (tmpStr != null) {
            if (tmpStr.equals(encodedStrings[146]))
                sendRaw = true;

            tmpStr = getParameter(encodedStrings[143]);
        } else
            tmpStr = getParameter(encodedStrings[143]);

        if (tmpStr != null) {
            if (tmpStr.equals(encodedStrings[146]))
                encrypted = true;

            tmpStr = getParameter(encodedStrings[162]);
        } else
            tmpStr = getParameter(encodedStrings[162]);

        // The status label text comes from a parameter or a default. init lays this label out, so
        // it must exist before init styles it.
        if (tmpStr == null)
            statusLabel = new Label(encodedStrings[161]);
        else
            statusLabel = new Label(tmpStr);

        statusLabel.setBackground(background);
        statusLabel.setForeground(foreground);

        tmpStr = getParameter(encodedStrings[173]);

        if (tmpStr == null)
            titleLabel = new Label(encodedStrings[171]);
        else
            titleLabel = new Label(tmpStr);

        // Three recognised values select mode 1, 2 or 0. An unrecognised value leaves locale at
        // its initial default, and mode at 0 from field initialisation. ChatPanel receives mode.
        tmpStr = getParameter(encodedStrings[150]);

        if (tmpStr != null && tmpStr.equals(encodedStrings[155])) {
            locale = tmpStr;
            mode = 1;
        } else if (tmpStr != null && tmpStr.equals(encodedStrings[140])) {
            locale = encodedStrings[140];
            mode = 2;
        } else if (tmpStr == null || tmpStr.equals(encodedStrings[47])) {
            locale = encodedStrings[47];
            mode = 0;
        }

        // With no parameter limit stays 0, and that is what the login command sends.
        tmpStr = getParameter(encodedStrings[170]);

        if (tmpStr != null) {
            limit = Integer.parseInt(tmpStr);
        }

        // A missing or empty font name falls back to encodedStrings[141]. A missing, empty or
        // non-numeric size falls back to 12.
        tmpStr = getParameter(encodedStrings[166]);

        if (tmpStr == null)
            fontName = encodedStrings[141];
        else if (tmpStr.length() > 0) {
            fontName = tmpStr.trim();
        } else {
            fontName = encodedStrings[141];
        }

        tmpStr = getParameter(encodedStrings[174]);

        if (tmpStr == null)
            fontSize = 12;
        else if (tmpStr.length() > 0) {
            try {
                fontSize = Integer.parseInt(tmpStr.trim());
            } catch (NumberFormatException nfe) {
                fontSize = 12;
            }
        } else {
            fontSize = 12;
        }

        // In standalone mode no font is set on the applet, and the login controls are hidden
        // later. Otherwise the parsed font is applied to the applet.
        tmpStr = getParameter(encodedStrings[164]);

        if (tmpStr != null && tmpStr.equals(encodedStrings[167]))
            standalone = true;
        else {
            setFont(new Font(fontName, Font.PLAIN, fontSize));
            standalone = false;
        }

        // A client tag is kept only in standalone mode, trimmed. Otherwise it stays empty.
        tmpStr = getParameter(encodedStrings[169]);
        if (tmpStr != null) {
            if (!standalone)
                clientTag = "";
            else
                clientTag = tmpStr.trim();
        } else
            clientTag = "";

        // The page openLink loads when no explicit target is given. A missing or empty parameter
        // falls back to encodedStrings[127].
        tmpStr = getParameter(encodedStrings[145]);

        if (tmpStr == null)
            targetPage = encodedStrings[127];
        else if (tmpStr.length() > 0) {
            try {
                targetPage = tmpStr;
            } catch (NumberFormatException nfe) {
                targetPage = encodedStrings[127];
            }
        } else {
            targetPage = encodedStrings[127];
        }

        tmpStr = getParameter(encodedStrings[159]);
        if (tmpStr == null)
            logEnabled = false;
        else if (tmpStr.equals(encodedStrings[167]))
            logEnabled = true;
        else
            logEnabled = false;
    }

    /**
     * Seeds 37 default texts, indices 0 to 36. The order of these calls defines each index:
     * applyConfigEntry and the handlers read by position, so moving one line changes what
     * elementAt(13) or elementAt(code) shows.
     */
    public void loadConfig() {
        messages.addElement(encodedStrings[105]);
        messages.addElement(encodedStrings[94]);
        messages.addElement(encodedStrings[117]);
        messages.addElement(encodedStrings[121]);
        messages.addElement(encodedStrings[118]);
        messages.addElement(encodedStrings[75]);
        messages.addElement(encodedStrings[91]);
        messages.addElement(encodedStrings[116]);
        messages.addElement(encodedStrings[78]);
        messages.addElement(encodedStrings[79]);
        messages.addElement(encodedStrings[114]);
        messages.addElement(encodedStrings[95]);
        messages.addElement(encodedStrings[97]);
        messages.addElement(encodedStrings[96]);
        messages.addElement(encodedStrings[98]);
        messages.addElement(encodedStrings[87]);
        messages.addElement(encodedStrings[88]);
        messages.addElement(encodedStrings[112]);
        messages.addElement(encodedStrings[103]);
        messages.addElement(encodedStrings[76]);
        messages.addElement(encodedStrings[107]);
        messages.addElement(encodedStrings[119]);
        messages.addElement(encodedStrings[93]);
        messages.addElement(encodedStrings[90]);
        messages.addElement(encodedStrings[83]);
        messages.addElement(encodedStrings[109]);
        messages.addElement(encodedStrings[74]);
        messages.addElement(encodedStrings[115]);
        messages.addElement(encodedStrings[111]);
        messages.addElement(encodedStrings[108]);
        messages.addElement(encodedStrings[80]);
        messages.addElement(encodedStrings[86]);
        messages.addElement(encodedStrings[100]);
        messages.addElement(encodedStrings[89]);
        messages.addElement(encodedStrings[85]);
        messages.addElement(encodedStrings[82]);
        messages.addElement(encodedStrings[104]);

        // Chooses the text or the binary config file by binaryProtocol, resolved against baseUrl.
        URL url = null;
        InputStream is = null;

        try {
            try {
                if (binaryProtocol)
                    url = new URL(baseUrl, encodedStrings[81]);
                else
                    url = new URL(baseUrl, encodedStrings[84]);
            } catch (MalformedURLException e) {
                if (!standalone)
                    chatArea.appendText(encodedStrings[92]);
                System.out.println(encodedStrings[92]);
            }

            // If opening fails, is stays null. The first read through dis then throws, and the
            // line loop catches it and returns.
            try {
                is = url.openStream();
            } catch (IOException e) {
                if (!standalone)
                    chatArea.appendText(encodedStrings[77]);
            }

            DataInputStream dis = new DataInputStream(is);
            String line = "";

            // Text form: one entry per line. Blank lines and lines starting with the comment
            // prefix are skipped. Each remaining line must split into a key and a value; a line
            // with one token throws NoSuchElementException, which stops the whole load in the
            // outer catch.
            if (!binaryProtocol) {
                System.out.println(encodedStrings[73]);
                while (true) {
                    try {
                        line = dis.readLine();
                    } catch (Exception e) {
                        System.out.println(encodedStrings[120] + e);
                        return;
                    }

                    if (line == null)
                        break;

                    line = line.trim();

                    if (line.length() > 0 && !line.startsWith("")) {
                        StringTokenizer configLine = new StringTokenizer(line,
                                "");

                        applyConfigEntry(configLine.nextToken().trim(), configLine.nextToken().trim());
                    }
                }
            } else {
                String tmpStr;
                StringTokenizer st;
                System.out.println(encodedStrings[101]);
                int tokenCount = 0;
                try {

                    while ((tmpStr = dis.readUTF()) != null) {

                        if (tmpStr.length() > 0 && !tmpStr.startsWith(encodedStrings[110])
                                && !tmpStr.startsWith("")) {
                            StringTokenizer strTok =
                                    new StringTokenizer(tmpStr,
                                            "\n");

                            while (strTok.hasMoreTokens()) {
                                tmpStr = strTok.nextToken();

                                if (tmpStr == null || tmpStr.equals(encodedStrings[106]))
                                    return;

                                st =
                                        new StringTokenizer(tmpStr,
                                                "");

                                String key = st.nextToken();
                                String value = st.nextToken();

                                applyConfigEntry(key.trim(), value.trim());

                                tokenCount++;

                            }
                        }
                    }
                } catch (Exception e) {
                    System.out.println(encodedStrings[102] + tokenCount);

                }
            }

            try {
                is.close();
                dis.close();
            } catch (IOException e) {
                if (!standalone)
                    chatArea.appendText(encodedStrings[113]);
            }
        } catch (Exception e) {
            System.out.println(encodedStrings[99] + e);
        }
    }

    /**
     * Maps a config key to a messages slot, 1 to 36. Slot 0 has no key and keeps its default. One
     * key sets port instead, and a non-numeric port value is ignored. Unknown keys change nothing.
     * If messages has not been seeded, setElementAt throws and the catch prints the error.
     */
    private void applyConfigEntry(String token0, String token1) {
        try {
            if (token0.equals(encodedStrings[10]))
                messages.setElementAt(token1, 1);
            else if (token0.equals(encodedStrings[19]))
                messages.setElementAt(token1, 2);
            else if (token0.equals(encodedStrings[11]))
                messages.setElementAt(token1, 3);
            else if (token0.equals(encodedStrings[17]))
                messages.setElementAt(token1, 4);
            else if (token0.equals(encodedStrings[26]))
                messages.setElementAt(token1, 5);
            else if (token0.equals(encodedStrings[30]))
                messages.setElementAt(token1, 6);
            else if (token0.equals(encodedStrings[8]))
                messages.setElementAt(token1, 7);
            else if (token0.equals(encodedStrings[28]))
                messages.setElementAt(token1, 8);
            else if (token0.equals(encodedStrings[27]))
                messages.setElementAt(token1, 9);
            else if (token0.equals(encodedStrings[23]))
                messages.setElementAt(token1, 10);
            else if (token0.equals(encodedStrings[15]))
                messages.setElementAt(token1, 11);
            else if (token0.equals(encodedStrings[29]))
                messages.setElementAt(token1, 12);
            else if (token0.equals(encodedStrings[14]))
                messages.setElementAt(token1, 13);
            else if (token0.equals(encodedStrings[43]))
                messages.setElementAt(token1, 14);
            else if (token0.equals(encodedStrings[22]))
                messages.setElementAt(token1, 15);
            else if (token0.equals(encodedStrings[40]))
                messages.setElementAt(token1, 16);
            else if (token0.equals(encodedStrings[20]))
                messages.setElementAt(token1, 17);
            else if (token0.equals(encodedStrings[24]))
                messages.setElementAt(token1, 18);
            else if (token0.equals(encodedStrings[36]))
                messages.setElementAt(token1, 19);
            else if (token0.equals(encodedStrings[35]))
                messages.setElementAt(token1, 20);
            else if (token0.equals(encodedStrings[31]))
                messages.setElementAt(token1, 21);
            else if (token0.equals(encodedStrings[39]))
                messages.setElementAt(token1, 22);
            else if (token0.equals(encodedStrings[44]))
                messages.setElementAt(token1, 23);
            else if (token0.equals(encodedStrings[34]))
                messages.setElementAt(token1, 24);
            else if (token0.equals(encodedStrings[25]))
                messages.setElementAt(token1, 25);
            else if (token0.equals(encodedStrings[21]))
                messages.setElementAt(token1, 26);
            else if (token0.equals(encodedStrings[16]))
                messages.setElementAt(token1, 27);
            else if (token0.equals(encodedStrings[41]))
                messages.setElementAt(token1, 28);
            else if (token0.equals(encodedStrings[18]))
                messages.setElementAt(token1, 29);
            else if (token0.equals(encodedStrings[13]))
                messages.setElementAt(token1, 30);
            else if (token0.equals(encodedStrings[37]))
                messages.setElementAt(token1, 31);
            else if (token0.equals(encodedStrings[9]))
                messages.setElementAt(token1, 32);
            else if (token0.equals(encodedStrings[33]))
                messages.setElementAt(token1, 33);
            else if (token0.equals(encodedStrings[7]))
                messages.setElementAt(token1, 34);
            else if (token0.equals(encodedStrings[38]))
                messages.setElementAt(token1, 35);
            else if (token0.equals(encodedStrings[12]))
                messages.setElementAt(token1, 36);
            else if (token0.equals(encodedStrings[32]))
                try {
                    port = Integer.parseInt(token1);
                } catch (Exception e) {
                }
        } catch (Exception e) {
            System.out.println(encodedStrings[42] + e);
        }
    }

    /**
     * Synchronized, and returns at once if a socket exists, so a double click or Enter cannot open
     * two connections. Invalid input does nothing, with no message: a blank nickname, one longer
     * than 21 characters, or a password longer than 41.
     */
    public synchronized void connect() {
        // Already connected
        if (socket != null)
            return;

        if (!standalone) {
            nickname = nickField.getText();
            password = passwordField.getText();
        }

        if (containsNonSpace(nickname) &&
                nickname.length() != 0 && nickname.length() <= 21 &&
                !nickname.equals(" ") && password.length() <= 41) {
            if (!standalone) {
                chatArea.appendText(encodedStrings[51] + host + "\n");
                chatArea.appendText(encodedStrings[53]);
            }

            if (password.length() == 0)
                password = "";

            if (channel.length() == 0)
                channel = "";

            // active is set before the socket opens. A later disconnect then gets past its guard
            // even if the connection fails.
            active = true;

            try {
                // Opens the socket to the code-base host only. A sandbox refusal arrives as the
                // SecurityException caught below.
                socket = new Socket(host, port);

                if (socket != null) {
                    input = new DataInputStream(socket.getInputStream());
                    output = new DataOutputStream(socket.getOutputStream());

                    active = true;

                    socketOpen = true;

                    // ChatPanel must exist before showChatWindow, which adds it to the frame or
                    // the applet. It must also exist before reader and activate use it.
                    chatPanel = new ChatPanel(this, mode);

                    showChatWindow();

                    chatPanel.showMessage(encodedStrings[6] +
                            messages.elementAt(13) + " " + host);

                    reader = new MessageReader(this, input);

                    chatPanel.activate();

                    // Log in with nickname, password, channel, user type,
                    // client tag, limit, protocol version and system info
                    sendCommand(100, nickname + "" +
                            password + "" +
                            channel + "" + userType +
                            "" + clientTag + "" +
                            limit + "" + protocolVersion + "" +
                            systemInfo);

                    if (autoJoin) {
                        sendCommand(180, "");
                    }

                    pinger = null;

                    // Started after login with pingInterval, 8000 ms by default. disconnect stops
                    // it.
                    pinger = new KeepAliveThread(this, pingInterval);

                    if (!standalone)
                        chatArea.appendText(encodedStrings[54] + host + "\n");
                } else
                    loadSplash(errorPage);
            } catch (SecurityException e) {
                System.out.println(encodedStrings[50] + e);
                try {
                    if (!standalone)
                        chatArea.appendText(encodedStrings[55] +
                                messages.elementAt(16) + "\n");

                    socket = null;

                    return;
                } catch (Exception e2) {
                    System.out.println(encodedStrings[49] + e2);
                }
            } catch (Exception e) {
                // Any other failure clears socket and splashLoaded and shows the error image. In
                // standalone mode the form is hidden, and messages[15] is shown only when a form
                // is visible.
                try {
                    socket = null;
                    splashLoaded = false;

                    if (!standalone) {
                        loadSplash(errorPage);
                        repaint();
                        chatArea.appendText(encodedStrings[56] + host + "\n");
                        chatArea.appendText(encodedStrings[55] +
                                messages.elementAt(15) + "\n");
                    } else {
                        connectButton.hide();
                        titleLabel.hide();
                        statusLabel.hide();
                        nickField.hide();
                        passwordField.hide();
                        chatArea.hide();

                        loadSplash(errorPage);
                        repaint();

                        System.out.println(encodedStrings[56] + host);
                    }

                    System.out.println(encodedStrings[57] + e);

                    return;
                } catch (Exception e2) {
                    System.out.println(encodedStrings[52] + e2);
                }
            }

            // Reached after a successful connection. The button is disabled until disconnect
            // enables it again.
            connectButton.setLabel(encodedStrings[45]);
            connectButton.disable();
        }
    }

    /**
     * Builds a ChatFrame around chatPanel, as showChatWindow does, but passes 254 instead of
     * protocolVersion. Frame centering: for a 1024x768 screen the frame is 924x648 placed at
     * (50,60).
     */
    public void openFrame() {
        frame = new ChatFrame(254, chatPanel);
        frame.setTitle(encodedStrings[0] + host);
        frame.setLayout(new BorderLayout());
        frame.add(encodedStrings[1], chatPanel);
        frame.pack();
        frame.resize(screenSize.width - 100, screenSize.height - 120);
        frame.setLocation((screenSize.width - (screenSize.width - 100)) / 2,
                (screenSize.height - (screenSize.height - 120)) / 2);
        frame.show();
    }

    /**
     * Moves chatPanel from the frame into the applet and disposes of the frame. frame must be
     * non-null here, so this applies only after a non-compact showChatWindow.
     */
    public void restoreLayout() {
        remove(loginPanel);

        frame.hide();
        frame.dispose();

        setLayout(new BorderLayout());
        add(encodedStrings[1], chatPanel);
        validate();
        show();

        chatPanel.show();
    }

    /**
     * Stops the pinger and then runs destroy, which disconnects. Exceptions are only printed,
     * since this runs during garbage collection.
     */
    protected void finalize() {
        try {
            stop();

            if (pinger != null)
                pinger.stop();

            if (this != null)
                destroy();
        } catch (Exception e) {
            System.out.println(encodedStrings[2] + e);
        }
    }

    /**
     * Ends any session. disconnect returns at once when active is false, so calling it with no
     * connection is harmless.
     */
    public void destroy() {
        disconnect(encodedStrings[3]);
    }

    /**
     * Non-compact shows the chat in a new frame sized to the screen less 100 by 120 and centered.
     * Compact hides the login panel and puts chatPanel in the applet with BorderLayout. Standalone
     * also hides the login controls.
     */
    public void showChatWindow() {
        if (!compact) {
            if (standalone) {
                connectButton.hide();
                titleLabel.hide();
                statusLabel.hide();
                nickField.hide();
                passwordField.hide();
            }

            frame = new ChatFrame(protocolVersion, chatPanel);
            frame.setTitle(encodedStrings[0] + host);
            frame.setLayout(new BorderLayout());
            frame.add(encodedStrings[1], chatPanel);
            frame.pack();
            frame.resize(screenSize.width - 100, screenSize.height - 120);
            frame.setLocation((screenSize.width - (screenSize.width - 100)) / 2,
                    (screenSize.height - (screenSize.height - 120)) / 2);
            frame.show();
        } else {
            loginPanel.hide();

            setLayout(new BorderLayout());
            add(encodedStrings[1], chatPanel);
            validate();
            show();
        }
    }

    /**
     * Disconnects first, then asks the browser to show a page under the code base. targetFrame
     * supplies the page path, not the window name; the window name is always encodedStrings[70]. A
     * malformed URL is ignored.
     */
    public void openLink(String message, String targetFrame) {
        disconnect(encodedStrings[71]);
        System.out.println(encodedStrings[72]);
        URL url;

        try {
            if (targetFrame == null)
                url = new URL(getCodeBase() + targetPage);
            else
                url = new URL(getCodeBase() + targetFrame);

            getAppletContext().showDocument(url, encodedStrings[70]);
        } catch (MalformedURLException e) {
        }
    }

    /**
     * Returns at once unless active. Otherwise it closes the socket, stops the pinger, brings back
     * the login view, closes popups and clears the session flags. Any exception is printed and
     * skips the remaining teardown steps.
     */
    public void disconnect(String reason) {
        if (!active)
            return;

        try {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    System.out.println(encodedStrings[126] + e.toString());
                }
            }

            socket = null;

            if (pinger != null) {
                try {
                    pinger.stop();
                    pinger = null;
                } catch (Exception e) {
                    System.out.println(encodedStrings[128] + e.toString());
                }
            }

            // Compact mode swaps chatPanel out of the applet and puts loginPanel back under
            // FlowLayout. Standalone drops loginPanel, since its own flow ends in openLink below.
            if (compact) {
                remove(chatPanel);
                chatPanel.hide();

                setLayout(new FlowLayout());
                add(encodedStrings[1], loginPanel);
                validate();

                if (!standalone) {
                    loginPanel.show();
                    nickField.requestFocus();
                    nickField.selectAll();
                    chatArea.appendText(encodedStrings[125]);
                } else
                    loginPanel = null;
            } else {
                frame.hide();
                frame = null;

                if (!standalone)
                    loginPanel.show();
                else
                    loginPanel = null;
            }

            // Closes every private popup. Errors from a single window are ignored so the rest
            // still close, and the table is then emptied.
            if (windows.size() != 0) {
                Enumeration winKeys = windows.keys();

                while (winKeys.hasMoreElements()) {
                    try {
                        Window w = (PopupWindow) windows.get(
                                winKeys.nextElement());
                        w.hide();
                        w.dispose();
                    } catch (Exception e) {
                    }
                }

                windows.clear();
            }

            connectButton.enable();

            ready = false;
            listening = false;
            pendingAuth = false;
            userListReceived = false;
            motdShown = false;
            accepting = false;
            waiting = false;

            socketOpen = false;

            // active is cleared before the openLink call below. openLink calls disconnect again,
            // which returns at once at the guard instead of recursing.
            active = false;

            chatPanel = null;

            if (standalone)
                openLink(encodedStrings[124], encodedStrings[127]);
        } catch (Exception e) {
            System.out.println(encodedStrings[129] + e);
        }
    }

    /**
     * Runnable entry point, called directly from init. It contains no loop and only connects in
     * standalone mode.
     */
    public void run() {
        if (standalone)
            connect();
    }

    public void stop() {
        lastStopTime = System.currentTimeMillis();
    }

    /**
     * Writes one record: the decimal command, then the params after a separator when params is
     * non-null. A null output before connect, a closed socket, or a record over the 65535-byte
     * writeUTF limit is dropped without a message.
     */
    public void sendCommand(int command, String params) {
        if (params == null) {
            try {
                output.writeUTF("" + command);
                output.flush();
            } catch (IOException ie) {
            } catch (NullPointerException ne) {
            }
        } else
            try {
                output.writeUTF("" + command +
                        "" + params);
                output.flush();
            } catch (IOException ie) {
            } catch (NullPointerException ne) {
            }
    }

    /**
     * Messages shorter than four characters are dropped, and each message is echoed to the
     * console. When connected, prefixed text is first written raw and then also sent as command
     * 410, prefixed with sessionKey, if encrypted. Otherwise the panel shows messages[7].
     */
    public synchronized void sendMessage(String message) {
        // Ignore messages shorter than four characters
        if (message.length() < 4)
            return;

        System.out.println(encodedStrings[5] + message);

        if (connected) {
            if (message.startsWith("")) {
                try {
                    output.writeUTF(encodedStrings[4] + message);
                    output.flush();
                } catch (IOException ie) {
                    return;
                } catch (NullPointerException ne) {
                    return;
                }
            }

            if (encrypted)
                sendCommand(410, sessionKey + "" + message);
            else
                chatPanel.showMessage(encodedStrings[6] + messages.elementAt(7));
        } else {
            // When not connected, sendRaw allows any non-empty text to go out with the
            // encodedStrings[4] prefix. Without it, only prefixed text is sent, and messages[8] is
            // shown in every case.
            if (sendRaw) {
                if (message != null && message.length() > 0) {
                    try {
                        output.writeUTF(encodedStrings[4] + message);
                        output.flush();
                    } catch (IOException ie) {
                    } catch (NullPointerException ne) {
                    }
                }
            } else {   // Not allowed to send raw
                if (message.startsWith("")) {
                    try {
                        output.writeUTF(encodedStrings[4] + message);
                        output.flush();
                    } catch (IOException ie) {
                        return;
                    } catch (NullPointerException ne) {
                        return;
                    }
                }

                chatPanel.showMessage(encodedStrings[6] + messages.elementAt(8));
            }
        }
    }

    /**
     * Writes the line as one record, with no command number. Write failures are dropped.
     */
    public void writeLine(String line) {
        try {
            output.writeUTF(line);
            output.flush();
        } catch (IOException ie) {
        } catch (NullPointerException ne) {
        }
    }


    /**
     * Lines under five characters are ignored. The code is the number before the first ':' and
     * params is the rest. For example, "340:abc" gives code 340 and params "abc", while "12345"
     * has no colon, is parsed whole and lands in default. A non-numeric code stays 0, which also
     * reaches default.
     */
    public void handleServerLine(String response) {
        if (response.length() < 5) {
            return;
        } else {
            int command = 0;
            String params = "";

            response.trim();

            int i = response.indexOf(':');

            if (i != -1) {
                try {
                    command = Integer.parseInt(response.substring(0, i));
                } catch (NumberFormatException e) {
                }

                params = response.substring(i + 1);
            } else {
                try {
                    command = Integer.parseInt(response);
                } catch (NumberFormatException e) {
                }
            }

            StringTokenizer st = new StringTokenizer(params, "");

            switch (command) {
                // Login accepted: the server's nickname and channel replace the local ones. The
                // client then requests 380 and 300, and the user list (200) for that channel.
                case 100:
                    nickname = st.nextToken();
                    channel = st.nextToken();

                    chatPanel.showMessage(encodedStrings[6] +
                            messages.elementAt(11) + " " + channel);

                    chatPanel.setChannel(channel);
                    ready = true;
                    sendCommand(380, "");
                    sendCommand(300, "");
                    sendCommand(200, channel);
                    break;
                // The first token is the joining user with two trailing characters. Only the
                // shortened name is compared with this nickname, while markUser gets the full
                // token. For a seven-character token, the first five are compared.
                case 145:
                    String sourceNick = st.nextToken();
                    String params2 = st.nextToken();

                    String shortNick = sourceNick.substring(0, sourceNick.length() - 2);
                    if (!shortNick.equals(nickname)) {

                        chatPanel.markUser(sourceNick);

                        if (showJoinMessages)
                            chatPanel.showMessage(encodedStrings[132] + shortNick + " " +
                                    messages.elementAt(36) + " " + params2);
                    }
                    break;
                // The server sends the client away: openLink disconnects and loads targetPage.
                case 150:
                    openLink(encodedStrings[6] +
                            messages.elementAt(14) + "" + params, null);
                    break;
                // Answers code 166 by sending 166 back with empty params.
                case 166:
                    sendCommand(166, "");
                    break;
                // Every remaining token is added as a user, then the list is marked as received.
                case 200:
                    while (st.hasMoreTokens())
                        chatPanel.addUser(st.nextToken(), false);
                    userListReceived = true;
                    break;
                // 210 adds the shortened name with flag false. 220 checks the shortened name but
                // adds the full token with flag true.
                case 210:
                    sourceNick = st.nextToken();
                    sourceNick = sourceNick.substring(0, sourceNick.length() - 2);
                    if (!sourceNick.equals(nickname))
                        chatPanel.addUser(sourceNick, false);
                    break;
                case 220:
                    sourceNick = st.nextToken();
                    if (!sourceNick.substring(0,
                            sourceNick.length() - 2).equals(nickname))
                        chatPanel.addUser(sourceNick, true);
                    break;
                // A rename updates the panel, and updates this nickname when the old name equals
                // it.
                case 230:
                    String oldNick = st.nextToken();
                    String newNick = st.nextToken();
                    chatPanel.renameUser(oldNick, newNick);
                    if (oldNick.compareTo(nickname) == 0)
                        nickname = newNick;
                    break;
                // The leave check compares the full token with nickname, but popups are keyed by
                // the name less two characters. The popup for that user is closed and removed.
                case 240:
                    sourceNick = st.nextToken();
                    if (!sourceNick.equals(nickname))
                        chatPanel.removeUser(sourceNick);
                    try {
                        if (windows.size() >= 0) {
                            String targetNick = sourceNick.substring(0, sourceNick.length() - 2);
                            if (windows.containsKey(targetNick)) {
                                try {
                                    Window w = (PopupWindow) windows.get(targetNick);
                                    w.hide();
                                    w.dispose();
                                    windows.remove(targetNick);
                                } catch (Exception e) {
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                    break;
                case 250:
                    sourceNick = st.nextToken();
                    chatPanel.updateUser(sourceNick);
                    break;
                // Every token is a channel name. After the list, pendingAuth is set.
                case 300:
                    while (st.hasMoreTokens()) {
                        chatPanel.addChannel(st.nextToken());
                    }
                    pendingAuth = true;
                    break;
                case 310:
                    chatPanel.addChannel(st.nextToken());
                    break;
                case 320:
                    chatPanel.removeChannel(st.nextToken());
                    break;
                // Channel change: the new channel is shown, and the user list (200) for it is
                // requested.
                case 340:
                    channel = st.nextToken();

                    if (showJoinMessages)
                        chatPanel.showMessage(encodedStrings[6] +
                                messages.elementAt(11) + " " + channel);
                    chatPanel.setChannel(channel);
                    sendCommand(200, channel);
                    break;
                // Codes 350 and 360 turn raw sending and encryption off and on together. 370 and
                // 375 set quiet.
                case 350:
                    sendRaw = false;
                    encrypted = false;
                    break;
                case 360:
                    sendRaw = true;
                    encrypted = true;
                    break;
                case 370:
                    quiet = true;
                    break;
                case 375:
                    quiet = false;
                    break;
                // Shown at most once per connection; disconnect resets motdShown. Empty params
                // show a blank line.
                case 380:
                    if (motdShown)
                        return;
                    if (params.length() == 0)
                        chatPanel.showMessage("\n");
                    else
                        chatPanel.showMessage(st.nextToken());
                    motdShown = true;
                    break;
                // Both codes pass the remaining tokens to handleNumericReply, which reads its own
                // sub-code first.
                case 420:
                case 410:
                    handleNumericReply(st);
                    break;
                // The variable semicolon holds the index of ':'. With ':' after index 0, the
                // sender is the text before it minus its last character; for ':' at index 5, that
                // is characters 0 to 3. Otherwise the sender starts 8 characters after the
                // encodedStrings[130] marker and runs to the next space. Lines from hiddenSenders
                // are dropped.
                case 450:
                    int semicolon = params.indexOf(':');
                    int colon = params.indexOf(encodedStrings[130]);

                    if (semicolon > 0) {
                        sourceNick = params.substring(0, semicolon - 1);
                        for (int counter = 0; counter < chatPanel.hiddenSenders.size(); counter++) {
                            if (chatPanel.hiddenSenders.elementAt(counter).equals(sourceNick)) {
                                return;
                            }
                        }
                        chatPanel.showMessage(params);
                    } else if (colon > 0) {
                        sourceNick = params.substring(colon + 8,
                                params.indexOf(" ", colon + 8));
                        for (int counter = 0; counter < chatPanel.hiddenSenders.size(); counter++) {
                            if (chatPanel.hiddenSenders.elementAt(counter).equals(sourceNick)) {
                                return;
                            }
                        }
                        chatPanel.showMessage(params);
                    } else {
                        chatPanel.showMessage(params);
                    }
                    break;
                // 610 opens an info dialog with the raw params. 900 prints them, and 999 prints
                // them wrapped with host.
                case 610:
                    new InfoDialog(params);
                    break;
                case 900:
                    chatPanel.showMessage(params);
                    break;
                case 999:
                    chatPanel.showMessage(encodedStrings[138] + params +
                            encodedStrings[139] + host + encodedStrings[133]);
                    break;
                // Stores the optional server name and info on the panel and marks the server as
                // ready.
                case 1000:
                    if (st.hasMoreTokens())
                        chatPanel.serverName = st.nextToken();
                    if (st.hasMoreTokens())
                        chatPanel.serverInfo = st.nextToken();

                    serverReady = true;
                    break;
                // The first token is skipped, the second is the sender and the third selects
                // bundle keys for the text and the sound. A missing key throws
                // MissingResourceException out of this method.
                case 1999:
                    if (showNotices) {
                        int index = -1;
                        String tmpStr = st.nextToken();
                        String nick = st.nextToken();
                        tmpStr = st.nextToken();
                        if (tmpStr != null) {
                            String soundFile = "" +
                                    bundle.getString(encodedStrings[131] + tmpStr);

                            chatPanel.showMessage(bundle.getString(encodedStrings[137]) +
                                    nick + encodedStrings[136] +
                                    bundle.getString(encodedStrings[135]) +
                                    " " + soundFile);

                            SoundPlayer sp = new SoundPlayer(this,
                                    "" + bundle.getString(
                                            encodedStrings[134] + tmpStr), false, true);
                            sp.start();
                        }
                    }
                    break;
                // Plain text line. If it contains '>', the text before it is the sender, and a
                // sender in ignoreList drops the line.
                default:
                    int colon3 = response.indexOf('>');

                    if (colon3 != -1) {
                        String senderNick = response.substring(0, colon3);

                        for (int counter = 0; counter < ignoreList.size(); counter++)
                            if (ignoreList.elementAt(counter).equals(senderNick))
                                return;
                    }

                    chatPanel.showMessage(response);
                    break;
            }
        }
    }

    /**
     * The first token is the sub-code; a non-numeric one gives 0. The sub-code doubles as the
     * messages index, so it must lie within 0 to 36, or elementAt throws.
     */
    public void handleNumericReply(StringTokenizer st) {
        int code = 0;

        try {
            code = Integer.parseInt(st.nextToken());
        } catch (NumberFormatException e) {
        }

        switch (code) {
            // These codes name a user in the next token. If the marker appears after position 0,
            // the last two characters are removed before the name is shown with messages[code].
            case 17:
            case 18:
            case 19:
            case 24:
            case 26:
            case 33:
            case 34:
                String tmpStr = st.nextToken();
                if (tmpStr.indexOf("") > 0) {
                    tmpStr = tmpStr.substring(0, tmpStr.length() - 2);
                    chatPanel.showMessage(encodedStrings[6] + tmpStr + " " +
                            messages.elementAt(code));
                } else
                    chatPanel.showMessage(encodedStrings[6] + tmpStr +
                            " " + messages.elementAt(code));

                return;
            // Private message: the sender comes first, then a second value. A sender in
            // blockedUsers is dropped, and the line goes to the sender's private window.
            case 20:
            case 21:
                String temp = st.nextToken();
                String sourceNick = st.nextToken();

                if (temp != null && sourceNick != null) {
                    for (int counter = 0; counter < chatPanel.blockedUsers.size(); counter++) {
                        if ((chatPanel.blockedUsers.elementAt(counter)).equals(temp))
                            return;
                    }
                    String line = "" +
                            messages.elementAt(code) + " " + temp +
                            encodedStrings[123] + sourceNick + "\n";
                    chatPanel.showPrivateMessage(temp, true, line);
                    return;
                }
                break;
            default:
                break;
        }


        // Any other sub-code shows its messages entry, and only while showJoinMessages is on.
        if (showJoinMessages)
            chatPanel.showMessage(encodedStrings[6] +
                    messages.elementAt(code));
    }

    /**
     * Drops one leading prefix character, then reads the rest as hex RGB. For example, 0A85C4
     * gives (10,133,196). Null or non-hex text gives black, and Color(int) ignores bits above the
     * low 24.
     */
    public static Color parseColor(String line) {
        if (line == null) {
            return Color.black;
        } else if (line.startsWith(""))
            line = line.substring(1);

        try {
            return new Color(Integer.parseInt(line, 16));
        } catch (NumberFormatException e) {
            return Color.black;
        }
    }

    /**
     * Key 9 (Tab) in the nick field moves focus to the password field. Key 10 (Enter) in the
     * password field connects. Other keys go to the default handler.
     */
    public boolean keyDown(Event e, int key) {
        if (e.target == nickField) {
            if (key == 9) {
                passwordField.requestFocus();
                passwordField.selectAll();
                return true;
            }
        } else if (e.target == passwordField)
            if (key == 10) {
                connect();
                return true;
            }

        return super.keyDown(e, key);
    }


    /**
     * The button connects only while its label is the connect text. An action event from chatPanel
     * disconnects.
     */
    public boolean action(Event e, Object o) {
        if (e.target == connectButton) {
            if (connectButton.getLabel().equals(encodedStrings[45])) {
                connect();
                return true;
            }
        } else if (e.target == chatPanel && e.id == Event.ACTION_EVENT) {
            disconnect(encodedStrings[46]);
            return true;
        }

        return false;
    }

    /**
     * Counts only the ' ' character, so a tab counts as content. It returns false when every
     * character is a space, including for an empty string, where 0 equals 0. For example, "  "
     * gives false and " a" gives true.
     */
    public boolean containsNonSpace(String s) {
        int spaces = 0, len = s.length(), i;

        for (i = 0; i < len; ++i) {
            switch (s.charAt(i)) {
                case ' ':
                    ++spaces;
            }
        }

        return (spaces == len) ? false : true;
    }

    public void printLine(String line) {
        System.out.println(line);
    }

    /**
     * A one-character input is XORed with 0x3d before decode; longer inputs are returned
     * unchanged.
     */
    private static char[] prepareChars(String input) {
        char[] chars = input.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x3d;
        }
        return chars;
    }

    /**
     * Each character is XORed in place with one of five fixed values, chosen by its position
     * modulo 5. The array is changed in place and the result is interned.
     */
    private static String decode(char[] cs) {
        int l = cs.length;
        for (int m = 0; l > m; m++) {
            char c = cs[m];
            int dx;

            switch (m % 5) {
                case 0:
                    dx = 8;
                    break;
                case 1:
                    dx = 29;
                    break;
                case 2:
                    dx = 51;
                    break;
                case 3:
                    dx = 66;
                    break;
                default:
                    dx = 61;
                    break;
            }
            cs[m] = ((char) (c ^ dx));
        }
        return new String(cs).intern();
    }

    /**
     * Built once at class load. Every lookup uses a fixed index, so inserting or removing an entry
     * shifts the meaning of every later index used in this class.
     */
    private static String[] encodedStrings = {
            decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")),
            decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars(""))};

    static {
        // Runs after the array initializer above, so decode is available. It fixes protocolVersion
        // and the two image paths used by loadSplash.
        protocolVersion = 270;
        errorPage = decode(prepareChars(""));
        splashUrl = decode(prepareChars(""));
    }

}
