/*
 * Runs a chat server whose constructor reads a configuration file, the known-user list and the
 * channel and message-of-the-day files (text or binary, chosen by configuration), opens a status
 * file, checks a key file against a hash of the local subnet, makes sure at least one channel
 * exists, starts a connection acceptor on the configured port and finally starts itself as a
 * maintenance thread. Each client line reaches handleCommand, which splits "code:argument" and
 * routes the numeric code by range to login/session, list, relay or text-command handlers. All
 * handlers share the channels Vector of ChatRoom objects, the loggedUsers table whose size is the
 * reported user count, and the pendingUsers table that run() expires every two minutes. Message
 * texts and keys come from the static STRINGS table by index, so STRINGS must be built before any
 * instance exists, which static initialisation guarantees.
 */
package drameno.okchat.server;

import drameno.okchat.Console;
import drameno.okchat.ConnectionPool;
import drameno.okchat.ServerHandler;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The instance is both the dispatcher that handles every client command and, after start() in the
 * constructor, the thread executing run(); commands therefore run on other threads concurrently
 * with the maintenance loop, and only some methods are synchronized.
 */
public final class ChatServer extends Thread implements ServerHandler {
    /**
     * Static, so the value chosen while one server is being built is shared; set to 5347 in the
     * constructor, possibly overridden by loadConfig, and then handed to the ConnectionAcceptor.
     */
    protected static int port;
    /**
     * Opened in the constructor and kept open for the whole run; writeStatus overwrites it from
     * offset 0 with the current user count.
     */
    private RandomAccessFile statusFile;
    private String dataFile;
    private boolean     debug = false;
    private ConnectionAcceptor acceptor;
    /**
     * Vector of ChatRoom objects in load order; the first element supplies defaultChannelName at
     * the end of the constructor, and every lookup below scans it linearly from index 0, so the
     * first match wins.
     */
    private Vector channels;
    private String startupName; //first channel name
    /**
     * Collects the values of five different configuration keys; a client whose text-command
     * argument equals any entry is made an operator.
     */
    private Vector reservedNames;
    /**
     * A text command whose argument equals this value grants both operator and admin rights.
     */
    private String ownerName;
    /**
     * Channel used when a login names no usable channel; removeChannel refuses to delete the
     * channel with this name.
     */
    private String defaultChannelName; //for login, private message redirects
    /**
     * Lines sent one by one with code 380 when a client requests the message of the day.
     */
    private Vector motd;

    /**
     * These three are scratch holders that the channel listing and saveChannels overwrite for each
     * channel they visit; they carry no state between calls.
     */
    private int     level = 1;
    private String  currentTopic = "";
    private String  currentChannel = "";

    private Thread serverThread = null;

    /**
     * Set only when the configuration value matches the enabling string; it decides both whether
     * the connection pool is created and whether logins are checked against the database.
     */
    public boolean databaseEnabled = false;

    /**
     * verifyLicense caps this at defaultMaxConnections when the key does not match, so a
     * configured value above 10 ends up as 10 on an unmatched key.
     */
    private int maxConnections = 10;
    private int defaultMaxConnections = 10;

    /**
     * Path of the key file read by verifyLicense through readServerInfo; assigned in the static
     * block.
     */
    private static String keyFile;
    private String serverName = STRINGS[236];
    /**
     * Starts at 1 and is raised by each loaded or created channel; createChannel numbers a new
     * channel channelCount+1.
     */
    private int    channelCount = 1;

    private boolean verbose = false;

    private String dbUser = STRINGS[232];
    private String dbPassword = "";

    private File logFile;

    /**
     * Holds the max-hosts value of the most recent login, shared by all clients; each Client also
     * gets its own copy.
     */
    int userSlots = 0;
    private String dbUrl = STRINGS[228];
    private String dbDriver = STRINGS[227];
    private FileWriter logWriter;

    public String welcomeMessage = STRINGS[183];
    private String serverVersion = STRINGS[169];
    private static int nextId;
    public Console console = null;

    /**
     * When true, the binary channel and message-of-the-day loaders are used instead of the text
     * ones.
     */
    private boolean persistChannels = false;
    /**
     * When true, a second login with a nick already in use evicts the older session; when false
     * such a login is refused and the nick-change command is available.
     */
    private boolean allowDuplicateLogin = false;
    private ChatRoom defaultChannel;
    /**
     * Maps each logged-in nick to the max-hosts string from its login; its size is what
     * getUserCount reports and what the status file records.
     */
    public Hashtable loggedUsers;
    private static ChatServer instance;
    private static String startupArg;
    private static boolean devMode;
    private ConnectionPool connectionPool;
    /**
     * Maps a ServerEvent's sender to the event; entries are added by admin commands and removed by
     * expirePendingUsers once older than expiryMinutes.
     */
    public Hashtable pendingUsers = new Hashtable();
    /**
     * 15 minutes, compared in milliseconds as 15 * 60000 = 900000.
     */
    private int expiryMinutes = 15;
    /**
     * Filled once at startup by loadKnownUsers, keyed by the sender of each parsed ServerEvent, so
     * a repeated sender keeps only its last line.
     */
    public Hashtable knownUsers = new Hashtable();
    public Settings settings = new Settings();
    public static String userListPath;
    public static boolean alternateMode;
    public static boolean safeMode;

    /**
     * Each entry is produced by xorString(toChars(...)); code throughout refers to messages,
     * configuration keys and file names only by index into this array, so reordering entries
     * changes behaviour everywhere.
     */
    private static String[] STRINGS = {
            xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")),
            xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")),
            xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")),
            xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")),
            xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")),
            xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")),
            xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")),
            xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")),
            xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")),
            xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")),
            xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")),
            xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")),
            xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")),
            xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")),
            xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")),
            xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")),
            xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")),
            xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")),
            xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")),
            xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")),
            xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")),
            xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")),
            xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")),
            xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")),
            xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")),
            xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")),
            xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")),
            xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")),
            xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")),
            xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")),
            xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")),
            xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")),
            xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")),
            xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")),
            xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")),
            xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")),
            xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")),
            xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")),
            xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")),
            xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")),
            xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")),
            xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")),
            xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")),
            xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")),
            xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")),
            xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")), xorString(toChars("")),
            xorString(toChars("")), xorString(toChars("")), xorString(toChars(""))};

    static {
        // Built the same way as the STRINGS entries; this block runs after the STRINGS initialiser
        // because static initialisers execute in source order.
        keyFile = xorString(toChars(""));
        userListPath = xorString(toChars(""));
    }

    /**
     * The order matters: settings and configuration are read before the acceptor is created so the
     * configured port is used, channels must be non-empty before firstElement() is read, and the
     * maintenance thread starts only after the log and status files exist.
     */
    public ChatServer(boolean debug) {
        Settings.load(STRINGS[233]);
        String settingValue = Settings.get(STRINGS[179]);
        Logger.logDebug(STRINGS[231] + settingValue);

        new Reserved();

        try {
            // Only logs the local host; a failed lookup is ignored here, though verifyLicense
            // repeats the lookup and fails on the same error.
            Logger.logDebug(STRINGS[224] +  InetAddress.getLocalHost());
        } catch (Exception e) {}

        this.debug = debug;

        // These defaults are set before loadConfig so that configuration values override them.
        port = 5347;
        dataFile = STRINGS[242];
        startupName = STRINGS[219];
        ownerName = STRINGS[219];
        defaultChannelName = STRINGS[237];

        Logger.logDebug(STRINGS[226]);
        Logger.logDebug(STRINGS[238]);
        Logger.logDebug(STRINGS[241]);
        Logger.logDebug(STRINGS[239]);
        Logger.logDebug(STRINGS[226]);
        Logger.logDebug(STRINGS[225] +  new Date());
        Logger.logDebug(STRINGS[221] + debug);

        channels = new Vector(10);
        motd = new Vector();
        reservedNames = new Vector();

        // Reads configuration, known users, channels and the message of the day; after it returns
        // channels may still be empty if every channel source failed.
        loadConfig();

        Logger.logDebug(STRINGS[240] + serverVersion + STRINGS[235] + welcomeMessage);

        nextId = 0;
        persistChannels = false;
        loggedUsers = new Hashtable(20);

        try {
            console = new Console();
        } catch (Exception e) {
            Logger.log(STRINGS[222]);
        }

        try {
            // The file is positioned at its end on open, but writeStatus always seeks back to 0
            // before writing.
            statusFile = new RandomAccessFile(STRINGS[242], STRINGS[229]);
            statusFile.seek(statusFile.length());
        } catch (IOException e) {
            // fatal prints the message with the exception and ends the process with status 1, so
            // the server never runs without a status file.
            fatal(e, STRINGS[234]);
        }

        //verify this server is properly licensed
        verifyLicense();

        // Fallback when no channel was loaded: channel number 1 with the default protocol string,
        // not secure.
        if (channels.size() == 0) {
            channels.add(new ChatRoom(this, STRINGS[237], 1, STRINGS[84], false ));
        }

        // Overrides any default chosen by loadChannels: whichever channel is first in the Vector
        // becomes the default from here on.
        defaultChannelName = ((ChatRoom)channels.firstElement()).getName();

        Logger.logDebug(STRINGS[230]);
        // Writes the initial count, which is 0 because no one has logged in yet.
        writeStatus(getUserCount() + "");
        // Created after the configuration is read, so it listens on the final value of port.
        acceptor = new ConnectionAcceptor(this, port);
        // Thread.start() runs run() on this object, beginning the two-minute maintenance cycle.
        start();

        // The pool is created only when configuration enabled the database; if creation throws
        // IOException the error is logged and connectionPool stays null.
        if (databaseEnabled) {
            try {
                connectionPool = new ConnectionPool(dbDriver, dbUrl, dbUser, dbPassword , 2, 10, STRINGS[223],.01);
            } catch (IOException e) {
                Logger.log(STRINGS[220]);
                Logger.logException(e);
            }
        }
    }

    /**
     *  Appends a timestamp line to the log file, recreating the file if it is gone
     **/
    void logTimestamp(Date date) {
        // The file is recreated only when it has vanished from disk while a writer exists; the new
        // FileWriter creates an empty file at that path.
        if (! logFile.exists() && logWriter != null) {
            try{
                logFile = new File(STRINGS[189]);
                logWriter = new FileWriter(logFile);
            }catch(IOException e){
                Logger.logException(e);
            }
        }
        try {
            // flush after each write so the timestamp reaches the file immediately rather than
            // waiting in the writer's buffer.
            logWriter.write(STRINGS[190] + date + STRINGS[127]);
            logWriter.flush();
        } catch(IOException e) {
            Logger.logException(e);
        }
    }

    /**
     * Reads key/value lines, then always loads known users and the channel and message-of-the-day
     * sources, even when the configuration file could not be read.
     */
    void loadConfig() {
        try {
            RandomAccessFile file = new RandomAccessFile(STRINGS[166], "");
            String line;
            // RandomAccessFile.readLine returns null at end of file, which ends the loop.
            while((line = file.readLine()) != null) {
                line.trim();
                if(line.length() > 0 && ! line.startsWith(STRINGS[79]) && line.indexOf("") != -1) {
                    // The first token is the key and only the second token is the value, so a
                    // value that itself contains the delimiter is cut at that point and anything
                    // after it is ignored; a key with no value gets "".
                    StringTokenizer tokens = new StringTokenizer(line, STRINGS[176]);
                    String token = tokens.nextToken();
                    String value = "";
                    if(tokens.hasMoreTokens()) {
                        value = tokens.nextToken();
                    }

                    // The keys are compared in a single if-else chain; a key that matches none of
                    // them is silently ignored, and a repeated key simply overwrites the earlier
                    // value.
                    if(token.equals(STRINGS[175])) {
                        ownerName = value;
                    }
                    else if(token.equals(STRINGS[161])) {
                        // Five separate keys all add to the same reservedNames list, so every
                        // value given under any of them grants operator rights.
                        reservedNames.addElement(value);
                    }
                    else  if(token.equals(STRINGS[178])) {
                        reservedNames.addElement(value);
                    }
                    else  if(token.equals(STRINGS[164])) {
                        reservedNames.addElement(value);
                    }
                    else  if(token.equals(STRINGS[168])) {
                        reservedNames.addElement(value);
                    }
                    else  if(token.equals(STRINGS[177])) {
                        reservedNames.addElement(value);
                    }
                    else  if(token.equals(STRINGS[157])) {
                        // Only an exact match with the enabling string turns the database on; any
                        // other value leaves databaseEnabled as it was.
                        if (value.equals(STRINGS[180])) {
                            databaseEnabled = true;
                        }
                        Logger.logDebug(STRINGS[165] + value);
                    }
                    else  if(token.equals(STRINGS[159])) {
                        dbUrl = value;
                    }
                    else  if(token.equals(STRINGS[167])) {
                        dbUser = value;
                    }
                    else  if(token.equals(STRINGS[160])) {
                        dbPassword = value;
                    }
                    else  if(token.equals(STRINGS[171])) {
                        dbDriver = value;
                    }
                    else  if(token.equals(STRINGS[182])) {
                        dataFile = value;
                    }
                    else  if(token.equals(STRINGS[158])) {
                        // An unparsable port falls back to 5347 rather than aborting startup.
                        try{
                            port = Integer.parseInt(value);
                        }catch(NumberFormatException e){
                            port = 5347;
                        }
                    }

                    else  if(token.equals(STRINGS[179])) {
                        // Sets verbose, which later makes removeSession log the client's port as
                        // well as its nick.
                        if (value.trim().equals(STRINGS[50])) {
                            verbose = true;
                        }
                    }

                    else  if(token.equals(STRINGS[174])) {
                        // An unparsable value falls back to 10; verifyLicense may still lower the
                        // result.
                        try{
                            maxConnections = Integer.parseInt(value);
                        }catch(NumberFormatException e){
                            maxConnections = 10;
                        }
                    }

                    else  if(token.equals(STRINGS[181])) {
                        if (value.trim() != null)
                            serverVersion = value.trim();
                        else
                            serverVersion = STRINGS[169];
                    }
                    else  if(token.equals(STRINGS[173])) {
                        if (value.trim() != null)
                            welcomeMessage = value.trim();
                        else
                            welcomeMessage = STRINGS[183];
                    }

                    else  if(token.equals(STRINGS[163])) {
                        // Unlike the database switch, any value other than the enabling string
                        // explicitly resets the flag to false, so the last occurrence in the file
                        // decides.
                        if (value.trim() != null && value.trim().equals(STRINGS[180])) {
                            persistChannels = true;
                        } else
                            persistChannels = false;
                    }
                    else  if(token.equals(STRINGS[170])) {
                        // The value is compared without trimming, so surrounding spaces make it
                        // count as false.
                        if (value.equals(STRINGS[180])) {
                            allowDuplicateLogin = true;
                        } else
                            allowDuplicateLogin = false;
                    }
                }
            }
            file.close();
        } catch (IOException e) {
            // A missing or unreadable configuration file is only logged; all defaults set earlier
            // remain in effect.
            Logger.log(STRINGS[162]);
        }
        Logger.logDebug(STRINGS[172]);

        // Known users are loaded before channels so they are available by the time any channel
        // exists.
        loadKnownUsers();

        // The binary loaders fall back to the text loaders on IOException, so a missing binary
        // file still yields channels and a message of the day.
        if (! persistChannels) {
            loadChannels();
            loadMotd();
        } else {
            loadChannelsBinary();
            loadMotdBinary();
        }
    }

    /**
     * Each non-comment line is stripped of one trailing line terminator and added to motd; if the
     * file cannot be read, a single fallback line is added instead so the 380 listing is never
     * empty.
     */
    private void loadMotd() {
        try {
            RandomAccessFile file = new RandomAccessFile(STRINGS[135], "");
            String line;
            while((line = file.readLine()) != null) {
                line.trim();
                if (line.length() > 0 && ! line.startsWith(STRINGS[79])) {
                    String cleaned = line;

                    // Two-character terminators are removed by cutting 2 characters, single ones
                    // by cutting 1; only one terminator is removed per line.
                    if(line.endsWith(STRINGS[129]) ) {
                        cleaned = line.substring(0, line.length() -2);
                    }
                    else if(line.endsWith(STRINGS[127]) ) {
                        cleaned = line.substring(0, line.length() -2);
                    }
                    else if(line.endsWith("\n") ) {
                        cleaned = line.substring(0, line.length() -1);
                    }
                    else if(line.endsWith("\r") ) {
                        cleaned = line.substring(0, line.length() -1);
                    }

                    // A line that becomes empty after stripping is skipped.
                    if (cleaned.length() > 0) {
                        motd.addElement(cleaned);
                    }
                }
            }
            file.close();
            Logger.logDebug(STRINGS[133]);
        } catch (IOException e) {
            // On failure motd receives exactly one fallback line; lines read before the failure
            // stay in motd.
            Logger.log(STRINGS[132]);
            motd.addElement(STRINGS[134]);
        }
    }

    /**
     * Reads a sequence of modified-UTF-8 records; the end of the file is detected only by readUTF
     * throwing, which the inner catch absorbs.
     */
    private void loadMotdBinary() {
        try {
            FileInputStream fin = new FileInputStream(STRINGS[211]);
            DataInputStream datain = new DataInputStream(fin);
            String line = null;
            // reading ends with an exception at the end of the file
            try {
                // The loop also requires startupArg to be non-null; main always sets it, so
                // records are read only when the server was started through main.
                while ((line = datain.readUTF()) != null && startupArg != null) {
                    line.trim();
                    if (line == null) {
                        break;
                    }

                    line.trim();
                    if (line.length() > 0 && ! line.startsWith(STRINGS[79]) && line.startsWith("")) {
                        // Only the text before the first newline of each record is kept, so a
                        // multi-line record contributes a single motd line.
                        StringTokenizer tokenize  = new StringTokenizer(line, "\n");
                        if (tokenize.hasMoreTokens()) {
                            String stringToken = tokenize.nextToken();
                            if (stringToken.length() > 0) {
                                motd.addElement(stringToken);
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }

            // Reached after the inner catch absorbs the end-of-file exception.
            datain.close();
            Logger.logDebug(STRINGS[212]);
        } catch (IOException e) {
            // Only an error opening the file reaches here; it falls back to the text loader, which
            // may append its own fallback line.
            Logger.log(STRINGS[213] + e.toString());
            loadMotd();
        }
    }

    /*
     * Reads the channel list; a line holds a channel number, a name and
     * optionally a protocol, which makes the channel secure.
     */
    private void loadChannels() {
        // Text format, one channel per line: the first field is parsed as the channel number, the
        // second is the name, and an optional third is a protocol; a line with three fields
        // becomes a secure channel using that protocol, one with two fields an open channel with
        // the default protocol.
        try {
            FileInputStream fin = new FileInputStream(STRINGS[150]);
            DataInputStream datain = new DataInputStream(fin);
            String line = null;
            // The loop ends only when readLine returns null; there is no other exit except an
            // exception.
            while (true) {
                line = datain.readLine();
                int portNumber = 0;
                int tokenCount = 0;
                String protocolString = null;
                String channelName = null;

                // Decrementing at end of file makes channelCount equal the number of loaded
                // channels: with 3 channels it goes 1, 2, 3, 4 and then back to 3, so
                // createChannel numbers the next channel 4.
                if (line == null) {
                    channelCount--;
                    fin.close();
                    Logger.logDebug(STRINGS[152] + defaultChannelName);
                    break;
                }
                StringTokenizer fields = null;
                line.trim();
                channelName = line;
                if (line.length() > 0 && ! line.startsWith(STRINGS[79]) &&  line.indexOf("") != -1 && !line.startsWith(" ")) {
                    fields = new StringTokenizer(line, "");
                    tokenCount = fields.countTokens();
                    // The name and number are taken only when a second field exists; a line with a
                    // single field leaves portNumber at 0 and channelName null, so the check below
                    // skips it.
                    String portToken = fields.nextToken();
                    channelName = null;
                    if (fields.hasMoreTokens()) {
                        channelName = fields.nextToken();
                        // A non-numeric first field makes Integer.parseInt throw
                        // NumberFormatException, which is not an IOException and so is not caught
                        // in this method.
                        portNumber = Integer.parseInt(portToken);
                    }

                    if (fields.hasMoreTokens()) {
                        protocolString = fields.nextToken();
                    }

                }
                // load channel config
                if (channelName != null && channelName.length() > 0 && portNumber > 0 && ! line.startsWith(STRINGS[79])) {
                    // tokenCount counts all fields of the line, so any line with three or more
                    // fields creates a secure channel and fields after the third are ignored.
                    if (tokenCount > 2) {
                        channels.addElement(new ChatRoom(this,
                                    channelName,
                                    portNumber,
                                    protocolString, true));
                        Logger.logDebug(STRINGS[149] + channelName);
                    } else {
                        channels.addElement(new ChatRoom(this,
                                    channelName,
                                    portNumber,
                                    STRINGS[84], false));
                        Logger.logDebug(STRINGS[151] + channelName);
                    }
                    channelCount++;
                }
                // The channel numbered 1 becomes the default; if several lines use number 1 the
                // last one wins, though the constructor later replaces this with the first
                // channel's name.
                if (portNumber == 1) {
                    defaultChannelName = channelName;
                }
            }

        } catch (IOException e) {
            // If the file cannot be opened or read, one fixed open channel numbered 1 is added;
            // channelCount is not changed and stays 1.
            Logger.log(STRINGS[148]);
            channels.add(new ChatRoom(this, STRINGS[147], 1, STRINGS[84], false ));
        }
        // Looks up the default by name; the result is null if no channel has that name.
        defaultChannel = findChannel(defaultChannelName);
    }

    /**
     * Reads modified-UTF-8 records, each holding a channel number and name; every channel created
     * here is open and uses the default protocol, and the end of the file shows up only as an
     * exception from readUTF.
     */
    private void loadChannelsBinary() {

        try {
            FileInputStream fin = new FileInputStream(STRINGS[83]);
            DataInputStream datain = new DataInputStream(fin);
            String line = null;
            // reading ends with an exception at the end of the file
            try {
                // Records are read until readUTF throws, which the inner catch absorbs as the
                // normal end of input.
                while ((line = datain.readUTF()) != null && line != null) {
                    line.trim();

                    if (line.length() > 0 && ! line.startsWith(STRINGS[79]) && line.indexOf("") != -1 && !line.startsWith(" ")) {
                        // Only the text before the first newline of a record is parsed; the rest
                        // of the record is ignored.
                        StringTokenizer fields  = new StringTokenizer(line, "\n");
                        if (fields.hasMoreTokens()) {
                            String channelName = fields.nextToken();
                            if (channelName.length() > 0) {
                                StringTokenizer stokens = new StringTokenizer(channelName, "");
                                String portToken = stokens.nextToken();
                                int portNumber = 0;
                                // An unparsable number is logged and the channel is still added
                                // with number 0, which findChannelById can match only for a login
                                // that asks for channel 0.
                                try {
                                    portNumber = Integer.parseInt(portToken);
                                } catch (Exception e) {
                                    Logger.log(STRINGS[82]);
                                }
                                channelName = null ;
                                if (stokens.hasMoreTokens()) {
                                    channelName  = stokens.nextToken();
                                }
                                // A record with only a number still adds a channel, with a null
                                // name.
                                channels.add(new ChatRoom(this,
                                            channelName,
                                            portNumber,
                                            STRINGS[84], false));
                                // There is no final decrement here, unlike loadChannels: after 3
                                // records channelCount is 4, and the next created channel gets
                                // number 5.
                                channelCount++;
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }

            datain.close();
            Logger.logDebug(STRINGS[81]);

        } catch (IOException e) {
            // Only an error opening the file falls back to the text loader, so channels read
            // before a later failure are kept.
            Logger.log(STRINGS[80]);
            loadChannels();
        }
    }

    /**
     * Each non-comment line, stripped of one trailing terminator, is parsed into a ServerEvent and
     * stored in knownUsers under the event's sender; a line that ServerEvent rejects is logged and
     * skipped.
     */
    private void loadKnownUsers() {
        try {
            RandomAccessFile file = new RandomAccessFile(STRINGS[126], "");
            String line;
            ServerEvent serverEvent;
            // Same terminator stripping as loadMotd: two-character endings drop 2 characters,
            // single ones drop 1, and empty results are skipped.
            while((line = file.readLine()) != null) {
                line.trim();
                if (line.length() > 0 && ! line.startsWith(STRINGS[79])) {
                    String cleaned = line;
                    if(line.endsWith(STRINGS[129])) {
                        cleaned = line.substring(0, line.length() -2);
                    }
                    else if(line.endsWith(STRINGS[127]) ) {
                        cleaned = line.substring(0, line.length() -2);
                    }
                    else if(line.endsWith("\n") ) {
                        cleaned = line.substring(0, line.length() -1);
                    }
                    else if(line.endsWith("\r") ) {
                        cleaned = line.substring(0, line.length() -1);
                    }
                    if (cleaned.length() > 0) {
                        try {
                            Logger.logDebug(STRINGS[124] + cleaned);
                            // The two extra constructor arguments come from the string table and
                            // are the same for every line.
                            serverEvent = new ServerEvent(cleaned, STRINGS[128], STRINGS[123]);
                            knownUsers.put(serverEvent.sender, serverEvent);
                        } catch (Exception e) {
                            Logger.logDebug(STRINGS[131] + e);
                        }
                    }
                }
            }
            file.close();
            Logger.logDebug(STRINGS[130]);
        } catch (IOException e) {
            Logger.log(STRINGS[125]);
        }
    }

    /*
     * Every two minutes: expires pending users, writes a timestamp to the log
     * and lets every channel purge its stale clients.
     * Stops at the first exception.
     */
    public void run() {
        // The value is in milliseconds despite its name: 2 * 60 * 1000 = 120000, a two-minute
        // cycle.
        int seconds = 2 * 60 * 1000;
        Date now = null;
        long nowInMilliseconds = 0;

        // log file init
        try {
            // FileWriter truncates an existing log file, so each start begins a fresh log; a
            // failure is only logged and leaves logWriter null.
            logFile = new File(STRINGS[189]);
            logWriter = new FileWriter(logFile);
            logWriter.write("");
        } catch (Exception e) {
            Logger.log(STRINGS[196] + e.toString());
        }

        try {
            for (;;) {
                // An interrupted sleep is logged and the cycle continues immediately with the
                // remaining steps.
                try {
                    sleep(seconds);
                } catch (Exception e) {
                    Logger.log(STRINGS[194] + e.toString());
                }

                //garbage collect manually
                System.gc();

                // Expiry runs before the timestamp and channel purge, once per cycle, so a pending
                // entry may outlive its 15 minutes by up to one cycle.
                expirePendingUsers();

                now = new Date();
                logTimestamp(now);

                nowInMilliseconds = now.getTime();

                // Each channel receives the same instant both as milliseconds and as a Date, so
                // all channels judge staleness against one time.
                for(int i = 0; i < channels.size(); i++) {
                    ((ChatRoom)channels.elementAt(i)).purgeStale(nowInMilliseconds, now);
                }
            }
        } catch (Exception e) {
            // Any exception that escapes the steps above ends the loop and with it the maintenance
            // thread; client handling keeps running without expiry or purging.
            Logger.log(STRINGS[195] + e.toString());
        }
    }

    /**
     *  Sends the sender the connection data of another client for a private talk
     * @param targetName: nick of the target client
     * @param sender: requesting client
     */
    public void whisper( String targetName, Client sender) {
        // Scans channels in order and sends the sender the host and port of the first client found
        // with that nick, so the two can connect directly; an empty name, a missing nick or any
        // exception during the scan all end in a 420 reply.
        Client targetClient;
        if (targetName == null || targetName.length() == 0) {
            sender.sendCode(420, STRINGS[6]);
            return;
        }

        try {
            // An exception inside the scan is swallowed and reported to the sender the same way as
            // a nick that was not found.
            for (int i =0; i < channels.size(); i++) {
                targetClient = ((ChatRoom)channels.elementAt(i)).findClient(targetName);
                if (targetClient != null) {
                    sender.send("" + targetName + STRINGS[215] + targetClient.getHost() + STRINGS[214] + targetClient.getPort());
                    return;
                }
            }
        } catch (Exception e) {}
        sender.sendCode(420, STRINGS[5] +  targetName);
    }

    /**
     *  Create a channel
     * @param channelName: name of the channel
     * @param protocolString: the protocol string
     * @param secureChannel: whether the channel is secure
     * @param client: the requesting client
     */
    public synchronized void createChannel(String channelName, String protocolString, boolean secureChannel, Client client) {
        // Synchronized so that concurrent creations cannot give two channels the same number from
        // channelCount.
        ChatRoom chatRoom = null;

        if (channelName == null || channelName.length() == 0) {
            client.sendCode(420, STRINGS[137]);
            return;
        }

        if (channels.contains(channelName)) {
            client.sendCode(420, STRINGS[155] +  channelName);
            return;
        }

        // The new channel's number is channelCount+1, and channelCount is raised right after, so
        // consecutive creations get consecutive numbers.
        chatRoom = new ChatRoom(this, channelName, channelCount+1, protocolString, secureChannel);
        channelCount++;

        // A channel made by a client that may create channels but is not an operator is marked
        // active; active channels are deleted once their last client leaves.
        if (client.canCreateChannels() && ! client.isOperator()) {
            chatRoom.setActive(true);
        }

        // add channel to vector of active channels
        channels.addElement(chatRoom);

        // announce the new channel to all clients
        if (secureChannel) {
            // Both announcements use code 310 and reach every channel; only the suffix differs
            // between secure and open channels.
            broadcastToChannels(310 , channelName + STRINGS[156] );
        } else {
            broadcastToChannels(310 , channelName + STRINGS[154] );
        }
    }

    /**
     * Verify the license of this server
     *
     * @return true if the license is valid
     */
    private boolean verifyLicense() {
        // Builds a subnet string from the first four bytes of the local address and compares the
        // key file content with computeHash of that subnet and defaultMaxConnections; on a match
        // it returns true, otherwise it lowers the connection limit and returns false.
        String info = null;
        String currentHash;

        // Only exceptions other than IOException get here; readServerInfo logs IOException itself
        // and returns whatever it had read.
        try {
            // get the server info from the server key file
            info = readServerInfo(keyFile);
            currentHash = "";
        }
        catch(Exception e) {
            Logger.logWarning(STRINGS[141]);
            return false;
        }

        String localIP = null;
        byte byteAddress[];
        try {
            // Only the first four address bytes are used, so for an address with more bytes the
            // rest are ignored.
            byteAddress = InetAddress.getLocalHost().getAddress();

            for (int i=0; i<4 ; i++) {
                // Java bytes are signed, so values are shifted into 0..255: a byte of -64 becomes
                // -64 + 256 = 192.
                int bval = byteAddress[i];
                if (bval<0)
                    bval = bval +256;
                currentHash += bval + "";
            }

            // The last character of the built string is dropped before it is used.
            localIP = currentHash.substring(0, currentHash.length() -1);
            currentHash = localIP;

        } catch(Exception e) {
            Logger.log(STRINGS[140]);
            return false;
        }
        Logger.logDebug(STRINGS[146] + localIP);

        Logger.logDebug(STRINGS[142] + port);

        // The subnet is everything before the last '.' of localIP; that string, followed by
        // defaultMaxConnections, is what computeHash receives together with the lower-cased class
        // name.
        String subnet = localIP.substring(0, localIP.lastIndexOf('.', localIP.length()));
        Logger.logDebug(STRINGS[145] + currentHash);

        // compare the stored key with the hash for this subnet
        if (info.equalsIgnoreCase(computeHash(subnet + "" + defaultMaxConnections, this.getClass().getName().toLowerCase()))) {
            // On a match maxConnections keeps its configured value.
            Logger.logDebug(STRINGS[139] + maxConnections);
            return true;
        }

        // Without a match the limit is capped at 10: a configured 50 becomes 10, while a
        // configured 5 stays 5.
        defaultMaxConnections = 10;
        maxConnections = Math.min(defaultMaxConnections, maxConnections);
        Logger.logWarning(STRINGS[144] + maxConnections);
        return false;
    }

    /**
     *  Remove a channel
     * @param channelName: name of the channel
     * @param client: the requesting client
     */
    public synchronized void removeChannel(String channelName, Client client) {
        // Synchronized like createChannel; it refuses an empty name and the default channel,
        // removes the first channel with an exactly matching name and announces the removal with
        // code 320.
        ChatRoom chatRoom = null;
        if (channelName == null || channelName.length() == 0) {
            client.sendCode(420, STRINGS[137]);
            return;
        }

        // The default channel can never be removed this way, because logins and private redirects
        // fall back to it.
        if (channelName.equals(defaultChannelName)) {
            client.sendCode(420, STRINGS[136] + defaultChannelName);
            return;
        }

        for (int i =0; i < channels.size(); i++) {
            chatRoom = (ChatRoom)channels.elementAt(i);
            if (chatRoom.getName().equals(channelName)) {
                // The channel leaves the Vector before the 320 broadcast, so its own clients are
                // not among the recipients of that announcement.
                channels.remove(chatRoom);
                broadcastToChannels(320, channelName);
                return;
            }
        }

        client.sendCode(420, STRINGS[138] + channelName);
    }

    /**
     *  Kick  a user
     * @param name: nick of the target user
     * @param client: the requesting client
     */
    public void kickUser(String name, Client client) {
        // The first channel holding the nick decides; code 250 is announced to all channels, the
        // target gets code 150, the kick is logged, and the nick is dropped from loggedUsers so it
        // no longer counts as a logged-in user.
        StringBuffer sb = new StringBuffer(40);
        Client u;

        if (name == null || name.length() == 0) {
            client.sendCode(420, STRINGS[6]);
            return;
        }

        // Channels are scanned in order and only the first client found with the nick is acted on.
        for (int i =0; i < channels.size(); i++) {
            u = ((ChatRoom)channels.elementAt(i)).findClient(name);
            if (u != null) {
                broadcastToChannels(250, name);
                u.sendCode(150, STRINGS[91]);
                sb.append(STRINGS[7]);
                sb.append(name);
                sb.append(STRINGS[120]);
                logMessage(sb.toString());
                // Only loggedUsers is updated here; the client's channel membership is not changed
                // by this method.
                loggedUsers.remove(name);
                return;
            }
        }

        client.sendCode(420, STRINGS[5] +  name);
    }

    /**
     *  Mute a user
     * @param name: nick of the target user
     * @param client: the requesting client
     * @param mute: whether to mute this user or not (mute or unmute)
     */
    public void setUserMode(String name, Client client, boolean mute) {
        // Sends the target code 350 to mute or 360 to unmute, confirms to the requester with a 420
        // message and logs the change; an empty nick or one not found in any channel gets a 420
        // error.
        Client u;

        if (name == null || name.length() == 0) {
            client.sendCode(420, STRINGS[6]);
            return;
        }
        StringBuffer sb = new StringBuffer(40);

        for (int i =0; i < channels.size(); i++) {
            u = ((ChatRoom)channels.elementAt(i)).findClient(name);
            if (u != null) {
                // The code alone tells the client which mode applies; the payload is a single
                // space.
                u.sendCode(mute ? 350 : 360, " ");
                if (mute == true) {
                    client.sendCode(420, STRINGS[3] +  name);
                    sb.append(STRINGS[7]);
                    sb.append(name);
                    sb.append(STRINGS[2]);
                    logMessage(sb.toString());
                } else {
                    client.sendCode(420, STRINGS[4] +  name);
                    sb.append(STRINGS[7]);
                    sb.append(name);
                    sb.append(STRINGS[2]);
                    logMessage(sb.toString());
                }
                return;
            }
        }

        client.sendCode(420, STRINGS[5] +  name);
    }

    /**
     *  Announce operator mode of the client in a chat room
     * @param chatRoom: chatroom for this message
     * @param client: the client
     * @param op: unused
     */
    public void setOp(ChatRoom chatRoom, Client client, boolean op) {
        // The op argument is not read: setOp always announces operator mode on, clearOp always
        // off.
        chatRoom.announceMode(true, client);
    }

    /**
     * Counterpart of setOp; announces operator mode off for the client in the given room.
     */
    public void clearOp(ChatRoom chatRoom, Client client, boolean op) {
        chatRoom.announceMode(false, client);
    }

    /**
     *  Parses a "code:argument" line and dispatches it by code range
     */
    public void handleCommand(String arg, Client client) throws Exception {
        // Parsing examples: "100:abc" gives command 100 and argument "abc"; "100:" gives 100 and
        // ""; "160" without a colon gives 160 and ""; a non-numeric code becomes 0 and so reaches
        // the login handler, which ignores it.
        int command = 0;
        String protocolType = "";

        if (arg == null || arg.length() <= 0) {
            return;
        }

        arg = arg.trim();

        // Only the first colon separates code from argument, so colons inside the argument are
        // kept.
        int separator = arg.indexOf(':');
        if (separator != -1) {
            try {
                command = Integer.parseInt(arg.substring(0, separator));
            } catch (NumberFormatException exception) {
                command = 0;
            }

            // If nothing follows the colon the argument is "", which avoids substring past the
            // end.
            if (arg.length() < separator + 2) {
                protocolType = "";
            }
            else
                protocolType = arg.substring(separator + 1);
        } else {
            // Without a colon the whole trimmed line is taken as the code.
            try {
                command = Integer.parseInt(arg);
            } catch (NumberFormatException exception) {
                command = 0;
            }
        }

        // Codes up to 199, including 0 and negative values, go to the login and session handler.
        if (command <= 199) {
            handleLoginCode(command, protocolType, client);
            return;
        }
        // 200 to 399 are list queries.
        if (command <= 399) {
            handleListCommand(client, command, protocolType);
            return;
        }
        // 400 to 450 are relayed messages.
        if (command <= 450) {
            handleRelayCode(client, command, protocolType);
            return;
        }
        // Codes 451 to 499 and the single code 1999 fall through to the text-command handler;
        // every other code above 499 is ignored.
        if (command > 499 && command != 1999) {
            return;
        }
        // The raw argument, not the code, is interpreted by the text-command handler as a
        // subcommand and its argument.
        handleUserCommand(client, command, protocolType);
        if (! protocolType.startsWith(STRINGS[79]) && ! protocolType.startsWith("") && protocolType.indexOf("") != -1) {
            client.setStatus(parseIntOrZero(protocolType.substring(protocolType.length() - 1)));
        }
    }

    private void handleLoginCode(int code, String argument, Client client) {
        switch (code) {
            // A login line must have exactly eight fields: nick, real name, viewed channel name,
            // channel number, password, max hosts and version are read in that order, and the
            // eighth field is not read.
            case 100: {
                StringTokenizer arguments = new StringTokenizer(argument, "");
                // Any other field count is refused with code 900, logged and the session is
                // removed before anything else happens.
                if (arguments.countTokens() != 8) {
                    client.sendCode(900, STRINGS[89]);
                    logMessage(STRINGS[109] + argument);
                    removeSession(client);
                    return;
                }
                String nick = arguments.nextToken();
                String realName = arguments.nextToken();
                String _viewedChannelName = arguments.nextToken();

                // A viewed channel name that matches no channel is replaced by the default channel
                // name.
                if (findChannel(_viewedChannelName) == null) {
                    _viewedChannelName = defaultChannelName;
                }

                String channelNumber = arguments.nextToken();
                int _channelId;
                // An unparsable channel number becomes 0, which normally matches no channel and
                // leads to the fallback placement below.
                try {
                    _channelId = Integer.parseInt(channelNumber);
                } catch (Exception e) {
                    _channelId = 0;
                }
                String _password = arguments.nextToken();
                String _maxHosts = arguments.nextToken();
                String _version = arguments.nextToken();

                // the password is masked in everything written to the log
                String loggedArgument = argument.replace(_password, "***");

                // The client version must equal the expected string exactly; otherwise code 900
                // reports the mismatch and the session is removed.
                if (! _version.equals(STRINGS[116])) {
                    client.sendCode(900, STRINGS[87] + _version + STRINGS[94]);
                    logMessage(STRINGS[109] + loggedArgument);
                    removeSession(client);
                    return;
                }

                String _userName = "";
                String _userPassword = "";

                // The byte round trip uses the charset named in the string table for encoding and
                // the platform default for decoding.
                if (databaseEnabled) {
                    try {
                        //convert to string and back again
                        _userName = new String(nick.getBytes(STRINGS[90]));
                        _userPassword = new String(_password.getBytes(STRINGS[90]));
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                }

                // A max-hosts value that is not a number is logged and both the client's and the
                // shared slot count are set to 0.
                try {
                    userSlots = Integer.parseInt(_maxHosts);
                    client.userSlots = userSlots;
                } catch (Exception e) {
                    Logger.log(STRINGS[111]);
                    client.userSlots = 0;
                    userSlots = 0;
                }

                if (nick.indexOf("") > 0 || nick.indexOf("") > 0 || nick.indexOf("") > 0) {
                    client.sendCode(150, STRINGS[105]);
                    logMessage(STRINGS[95] + loggedArgument);
                    removeSession(client);
                    return;
                }

                client.loggedIn = true;

                if (databaseEnabled) {
                    // look the login name up and compare the password
                    String sqlPrefix = STRINGS[108];
                    // Any trailing quote is removed from the query prefix and a "?" placeholder is
                    // appended, so the login name is bound as a parameter instead of being pasted
                    // into the SQL.
                    if (sqlPrefix.endsWith("'")) {
                        sqlPrefix = sqlPrefix.substring(0, sqlPrefix.length() - 1);
                    }
                    String sql = sqlPrefix + "?";

                    Connection con = null;
                    PreparedStatement statement = null;
                    String username = "";

                    try {
                        // The connection comes from the pool and must be returned on every path;
                        // each early return below calls releaseConnection itself.
                        con = connectionPool.getConnection();
                        connectionPool.checkConnection(con);

                        statement = con.prepareStatement(sql);
                        statement.setString(1, _userName);

                        ResultSet resultSet = statement.executeQuery();

                        // A row must exist and the supplied password must differ from a fixed
                        // string from the table; then the value of the table-named column is
                        // compared with the supplied password and a mismatch refuses the login
                        // with code 150.
                        if (resultSet.next() && ! _userPassword.equals(STRINGS[104])) {
                            username = resultSet.getString(STRINGS[97]);
                            if (! username.equals(_userPassword)) {
                                client.sendCode(150, STRINGS[113]);
                                logMessage(STRINGS[98] + loggedArgument);
                                removeSession(client);
                                connectionPool.releaseConnection(con);
                                return;
                            }
                        } else {
                            logMessage(STRINGS[102] + loggedArgument);
                            client.sendCode(150, STRINGS[110]);
                            removeSession(client);
                            connectionPool.releaseConnection(con);
                            return;
                        }

                        // Reached only when the row exists and the comparison succeeded.
                        connectionPool.releaseConnection(con);
                    } catch (SQLException e) {
                        // On a database error the message, SQL state, error code and the SQL with
                        // its bound value masked are logged, then the login is refused with code
                        // 150.
                        logMessage(STRINGS[107]);

                        if (e != null) {
                            logMessage(STRINGS[88] + e.getMessage());
                            logMessage(STRINGS[106] + e.getSQLState());
                            logMessage(STRINGS[100] + e.getErrorCode());
                            logMessage(STRINGS[93] + sql + STRINGS[85] + "***");
                            e.getNextException();
                            logMessage(STRINGS[103]);
                            client.sendCode(150, STRINGS[92]);
                            logMessage(STRINGS[112] + loggedArgument);
                            removeSession(client);
                            connectionPool.releaseConnection(con);
                            return;
                        }
                    } finally {
                        // closing the statement closes its result set too
                        try {
                            // Runs on every path, including the early returns, because it sits in
                            // finally.
                            if (statement != null) statement.close();
                        } catch (SQLException e) {
                            Logger.logException(e);
                        }
                    }
                }

                // the nick is already logged in
                if (loggedUsers.containsKey(nick)) {
                    // Duplicate logins are decided by loggedUsers, not by channel membership.
                    if (allowDuplicateLogin) {

                        // the session already logged on with this nick
                        Client u = findSession(nick);

                        // The older session is told it is being disconnected with code 150 and
                        // then removed; the new login continues below.
                        u.sendCode(150, STRINGS[91]);

                        logMessage(STRINGS[96] + loggedArgument);

                        removeSession(u);
                    }
                    else if (! allowDuplicateLogin) {

                        // Without duplicate logins allowed, the new connection is refused and
                        // removed while the existing session stays.
                        logMessage(STRINGS[115] + loggedArgument);

                        client.sendCode(150, STRINGS[86]);
                        removeSession(client);
                        return;
                    }

                }

                // assume default channel
                String _channelName = "";

                ChatRoom viewedChannelObject;
                ChatRoom targetChannelObject;

                // Both branches look up a channel by name; when the viewed name is the default the
                // default channel is used.
                if (! _viewedChannelName.equals(defaultChannelName)) {
                    viewedChannelObject = findChannel(_viewedChannelName);
                } else {
                    viewedChannelObject = findChannel(defaultChannelName);
                }

                // the default channel
                targetChannelObject = findChannel(defaultChannelName);

                // the channel requested by number
                ChatRoom desiredChannelObject = findChannelById(_channelId);

                // A channel found by number takes precedence over the viewed channel name; a login
                // asking for number 3 lands in channel 3 if it is open, and in the default channel
                // if it is secure.
                if (desiredChannelObject == null) {

                    // With no channel matching the number, a secure or missing viewed channel
                    // sends the client to the default channel, while an open viewed channel is
                    // joined directly.
                    if (viewedChannelObject == null || viewedChannelObject.isSecure()) {
                        client.setUserInfo(nick, realName, defaultChannelName, userSlots);
                        targetChannelObject.removeClient(client);
                        targetChannelObject.addClient(client);
                        _channelName = defaultChannelName;

                    } else if (viewedChannelObject != null && ! viewedChannelObject.isSecure()) {
                        _channelName = viewedChannelObject.getName();
                        client.setUserInfo(nick, realName, _channelName, userSlots);
                        targetChannelObject.removeClient(client);
                        viewedChannelObject.addClient(client);
                    }

                } else if (desiredChannelObject != null) {

                    // desired channel exists
                    boolean secure = desiredChannelObject.isSecure();
                    String t = desiredChannelObject.getName();

                    // move open channel
                    if (! secure) {
                        // The client is first removed from the default channel so it cannot end up
                        // listed in two channels.
                        client.setUserInfo(nick, realName, t, userSlots);
                        targetChannelObject.removeClient(client);
                        desiredChannelObject.addClient(client);
                        _channelName = t;
                    } else if (secure) {

                        // send to default channel
                        client.setUserInfo(nick, realName, defaultChannelName, userSlots);
                        // Secure channels cannot be entered at login, since no password is checked
                        // here; the client joins the default channel instead.
                        targetChannelObject.addClient(client);
                        _channelName = defaultChannelName;
                    }

                } else {
                    client.setUserInfo(nick, realName, defaultChannelName, userSlots);
                    _channelName = defaultChannelName;
                }

                // From here the nick counts in getUserCount and blocks or evicts later logins with
                // the same nick.
                loggedUsers.put(nick, _maxHosts);

                //User is logged on, now send info to client
                client.sendCode(100, nick + "" + _channelName);

                // The reply order is 100 with nick and channel, 999 with the user count, then 1000
                // with the server name.
                client.sendCode(999, "" + getUserCount());

                client.setUserInfo(nick, realName, _channelName, userSlots);
                // serverName may have been replaced by readServerInfo during startup.
                client.sendCode(1000, serverName + "" + STRINGS[99]);

                // make connect announcement on channel
                for(int i = 0; i < channels.size(); i++) {
                    ChatRoom chatRoom = (ChatRoom)channels.elementAt(i);
                    if (chatRoom.getName().equals(_channelName)) {
                        // Only the joined channel hears the 220 announcement, which carries the
                        // nick and slot count.
                        chatRoom.broadcastCode(220, nick + "" + userSlots );
                        break;
                    }
                }

                StringBuffer sb = new StringBuffer(70);
                sb.append("").append(client.getNick()).append(STRINGS[114]).append(_channelName);
                logMessage(sb.toString());
                // The channel file is rewritten after each completed login so it reflects the new
                // member counts.
                saveChannels();
                break;
            }
            // The ping is answered only when the argument equals the expected string; any other
            // argument is ignored.
            case 160:
                if (argument.equals( STRINGS[117]) ) {
                    client.ping();
                }
                break;
            // Resends the server identification line sent at login.
            case 170:
                client.sendCode(1000, serverName + "" + STRINGS[99]);
                break;
            // Logout order: the session leaves every channel and loggedUsers, the channel file is
            // rewritten, and the socket is closed last, with a close failure only logged.
            case 177:
                // disconnect user - remove references
                removeSession(client);
                saveChannels();
                try {
                    client.socket.close();
                } catch (IOException e) {
                    Logger.log(STRINGS[101] + e);
                }
                break;
            // Codes below 200 not listed here are ignored without a reply.
            case 180:
                client.setKeepAlive(true);
                break;
        }
    }

    /**
     * Handles list queries; codes 200, 300, 330 and 380 reply directly, while 260, and 300 when
     * there are no channels, continue after the switch to a single-user lookup, and any other code
     * is ignored.
     */
    public void handleListCommand(Client client, int code, String param) {
        ChatRoom chatRoom = null;
        String channel;
        StringTokenizer args = new StringTokenizer(param, "");
        switch(code) {
            case 200:
                //hostlist
                if (! args.hasMoreTokens()) {
                    return;
                }
                // The two conditions together require exactly one field; with none or several the
                // query is ignored silently.
                if (args.countTokens() >= 1 && args.countTokens() <= 1) {
                    channel = args.nextToken();
                    chatRoom = findChannel(channel);

                    if (chatRoom != null) {
                        // An unknown channel gets no reply for code 200, unlike code 330, which
                        // answers with a 420 error.
                        client.sendCode(200, chatRoom.getClientList());
                    }
                    return;
                }
                return;

            case 260:
                break;

            case 300:
                //channel list
                if (channels.size() > 0) {
                    // Every channel contributes its name followed directly by its protocol, in
                    // Vector order, and the entries are joined with the separator appended before
                    // each one after the first.
                    StringBuffer buff = new StringBuffer();
                    buff.append(((ChatRoom)channels.elementAt(0)).getName());
                    buff.append(((ChatRoom)channels.elementAt(0)).getProtocol());
                    for(int i = 1; i < channels.size(); i++) {
                        buff.append("");
                        buff.append(((ChatRoom)channels.elementAt(i)).getName());
                        buff.append(((ChatRoom)channels.elementAt(i)).getProtocol());
                    }
                    client.sendCode(300, buff.toString());
                    return;
                }
                break;

            // Sends a summary of the named channel with its name, client count and active flag; an
            // unknown name gets a 420 error.
            case 330:
                //hosts on a specific channel
                if (! args.hasMoreTokens()) {
                    return;
                }
                if (args.countTokens() >= 1 && args.countTokens() <= 1) {
                    channel = args.nextToken();
                    chatRoom = findChannel(channel);

                    if (chatRoom != null) {
                        client.send(STRINGS[201] + chatRoom.getName() + STRINGS[199] + chatRoom.getClientCount() + STRINGS[198] + STRINGS[202] + chatRoom.isActive());
                        return;
                    }
                    client.sendCode(420, STRINGS[138] + channel);
                    return;
                }
                return;

            // Each motd line goes out as its own 380 message, in file order.
            case 380:
                for(int j = 0; j < motd.size(); j++) {
                    client.sendCode(380, (String)motd.elementAt(j));
                }
                return;

            default:
                return;
        }

        // code 260, and 300 without channels: look up a single user
        if (! args.hasMoreTokens()) {
            return;
        }
        // Exactly one field is required; the first session found with that nick is described by
        // nick, real name and channel, otherwise a 420 error names the nick.
        if (args.countTokens() >= 1 && args.countTokens() <= 1) {
            String nickname = args.nextToken();
            Client c = findSession(nickname);
            if (c != null) {
                client.send(STRINGS[200] + c.getNick() + STRINGS[203] + c.getRealName() + STRINGS[30] + c.getChannel());
                return;
            }
            client.sendCode(420, STRINGS[69] + nickname);
        }
    }


    /**
     * Only code 410 is handled: it needs exactly two fields, the target nick and the text, and the
     * text reaches the target as a 420 message prefixed with the sender's nick; an unknown target
     * gets a 420 error back to the sender.
     */
    public void handleRelayCode(Client client, int code, String param) {
        String last;
        StringTokenizer params;
        Client targetClient;

        param.trim();
        params = new StringTokenizer(param, "");

        switch(code) {
            case 410:
                // direct message to another client
                if (! params.hasMoreTokens()) {
                    break;
                }
                // Fewer or more than two fields are ignored silently.
                if (params.countTokens() < 2 || params.countTokens() > 2) {
                    break;
                }
                String client_Name = params.nextToken();
                last = params.nextToken();
                targetClient = findSession(client_Name);

                if (targetClient != null) {
                    // The recipient sees the sender's current nick, so a renamed sender appears
                    // under the new name.
                    targetClient.sendCode(420, STRINGS[210] + client.getNick() + "" + last);
                } else {
                    client.sendCode(420, STRINGS[138] + client_Name);
                }
                break;
        }
    }

    /**
     * Returns the client with that nick from the first channel that has it; any exception during
     * the scan yields null just like a miss.
     */
    Client findSession(String nick) {
        ChatRoom chatRoom;
        try {
            for (int i=0; i<channels.size(); i++) {
                chatRoom = (ChatRoom)channels.elementAt(i);
                if (chatRoom.hasClient(nick)) {
                    return chatRoom.findClient(nick);
                }
            }

            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Exact, case-sensitive name match; the first matching channel wins, and an exception during
     * the scan is logged and yields null.
     */
    ChatRoom findChannel(String name) {
        ChatRoom chatRoom;
        try {
            for (int i=0; i<channels.size(); i++) {
                chatRoom = (ChatRoom)channels.elementAt(i);
                if (chatRoom.getName().equals(name)) {
                    return chatRoom;
                }
            }
            return null;
        } catch (Exception e) {
            Logger.log(STRINGS[78] + e);
        }
        return null;
    }

    /**
     * The channel number given at creation is what getPort returns, so this matches the number
     * from the channel file or from createChannel.
     */
    ChatRoom findChannelById(int id) {
        ChatRoom chatRoom;
        for (int i=0; i<channels.size(); i++) {
            chatRoom = (ChatRoom)channels.elementAt(i);
            if (chatRoom.getPort() == id) {
                return chatRoom;
            }
        }

        return null;
    }

    /**
     * Counts entries in loggedUsers, so a nick removed by kickUser stops counting even if its
     * client is still in a channel.
     */
    public int getUserCount() {
        return loggedUsers.size();
    }

    /**
     *  Handles the text commands of a client
     */
    public void handleUserCommand(Client client, int code, String param) {
        // Splits the text at the first space into a subcommand and an argument, compares the
        // subcommand with table entries in a fixed order, and treats text matching none of them as
        // chat for the client's channel; privileged subcommands silently do nothing for clients
        // lacking the right.
        Client chatClient = null;

        param.trim();
        String subcommand = param;
        String argument = "";

        // Example: "xyz hello there" gives subcommand "xyz" and argument "hello there"; "xyz "
        // with only a trailing space gives argument ""; text without a space is all subcommand.
        int separator = param.indexOf(' ');
        if (separator != -1) {
            subcommand = param.substring(0, separator);

            if (param.length() < separator + 2) {
                argument = "";
            }
            else
                argument = param.substring(separator + 1);
        }


        // The help text grows with privilege: base lines for everyone, one extra line when
        // duplicate logins are disallowed, then operator lines and admin lines.
        if (subcommand.equals(STRINGS[76])) {
            client.send(STRINGS[14]);
            client.send(STRINGS[37]);
            client.send(STRINGS[14]);
            client.send(STRINGS[66]);
            client.send(STRINGS[8]);
            client.send(STRINGS[19]);

            if (! allowDuplicateLogin) {
                client.send(STRINGS[42]);
            }
            client.send(STRINGS[26]);
            client.send(STRINGS[22]);
            client.send(STRINGS[56]);
            // A client that is both operator and admin receives both extra blocks.
            if (client.isOperator()) {
                client.send(STRINGS[21]);
                client.send(STRINGS[75]);
                client.send(STRINGS[49]);
                client.send(STRINGS[17]);
                client.send(STRINGS[32]);
                client.send(STRINGS[59]);
                client.send(STRINGS[62]);
                client.send(STRINGS[43]);
                client.send(STRINGS[16]);
                client.send(STRINGS[23]);
            }

            if (client.isAdmin()) {
                client.send(STRINGS[31]);
                client.send(STRINGS[24]);
                client.send(STRINGS[28]);
                client.send(STRINGS[33]);
                client.send(STRINGS[70]);
                client.send(STRINGS[46]);
                client.send(STRINGS[77]);
                client.send(STRINGS[73]);
            }

            client.send("");
            return;
        }

        if (subcommand.equals(STRINGS[40])) {

            // display date/time
            client.send(STRINGS[68] + new Date());
            return;
        }

        if (subcommand.equals(STRINGS[25])) {
            // Nick changes exist only when duplicate logins are disallowed; otherwise this block
            // is skipped and the text continues through the checks below.
            if (! allowDuplicateLogin) {

                // assume nick unique and valid
                boolean nickIsValid = true;

                // check uniqueness
                chatClient = findSession(argument);

                if (chatClient != null) {
                    nickIsValid = false;
                }

                // check length
                int argumentLength = argument.length();
                // A valid new nick is 1 to 15 characters long and not held by any session: a
                // 16-character nick is refused with code 900.
                if (argumentLength == 0) {
                    nickIsValid = false;
                }
                if (argumentLength > 15) {
                    nickIsValid = false;
                }

                // valid nick
                if (nickIsValid) {
                    broadcastToChannels(230, client.getNick() + "" + client.getFlags() + "" + argument + ""+ client.getFlags());
                    logMessage(client.getNick() + STRINGS[54] + argument);
                    // The loggedUsers entry moves to the new nick with its value unchanged, so the
                    // user count stays the same.
                    if (loggedUsers.containsKey(client.getNick())) {
                        loggedUsers.put(argument, loggedUsers.remove(client.getNick()));
                    }
                    client.setNick(argument);
                    return;
                }

                // invalid nick error
                client.sendCode(900, STRINGS[47]);

                return;
            }
        }

        if (subcommand.equals(STRINGS[65])) {

            // check time since last message
            long lastMessageTime = client.getLastMessageTime();
            // now is shifted back 30 seconds, so min is 1 exactly when the last message is newer
            // than 30 seconds.
            long now = System.currentTimeMillis() - 30000;
            int min = (lastMessageTime < now ? -1 : lastMessageTime == now ? 0 : 1);

            // Example: a last message 10 seconds ago gives min 1 and no reply; one 45 seconds ago
            // gives -1 and the listing is sent; exactly 30 seconds gives 0 and it is sent too.
            if (min > 0) {
                return;
            }

            // for all channels
            for(int i = 0; i < channels.size(); i++) {
                ChatRoom chatRoom = (ChatRoom)channels.elementAt(i);
                // One 450 line per channel with its name, client count and client names, followed
                // by a final 450 line with the total user count.
                currentTopic = chatRoom.getClientNames();
                level = chatRoom.getClientCount();
                currentChannel = chatRoom.getName();
                client.sendCode(450, STRINGS[27] + currentChannel + STRINGS[61] + level + STRINGS[48] + STRINGS[41] + currentTopic);
            }

            // The total comes from loggedUsers, so it can differ from the sum of the per-channel
            // counts.
            client.sendCode(450, STRINGS[20] + getUserCount());
            return;
        }


        if (subcommand.equals(STRINGS[13])) {
            // Sent only to the client's own channel, prefixed with the sender's nick.
            findChannel(client.getChannel()).broadcast(STRINGS[55] + client.getNick() + " " + argument);
            return;
        }

        if (subcommand.equals(STRINGS[60])) {
            // Relayed to the client's channel as code 1999 with the subcommand and argument
            // joined.
            findChannel(client.getChannel()).broadcastCode(1999, subcommand + argument);
            return;
        }

        if (subcommand.equals(STRINGS[10])) {
            chatClient = findSession(argument);
            if (chatClient != null) {
                client.send(STRINGS[68] + chatClient.getNick() + STRINGS[64] + chatClient.getRealName() + STRINGS[30] + chatClient.getChannel());
                return;
            } else {
                client.sendCode(420, STRINGS[69] + argument);
                return;
            }
        }

        if (subcommand.equals(STRINGS[72]) ) {
            // move to another channel

            int redir = argument.indexOf("");
            if (redir < 0) {
                return;
            }

            String target = argument.substring(0, redir);
            //find current channel
            ChatRoom cRoom = findChannel(client.getChannel());
            //find new channel
            ChatRoom tRoom = findChannel(target);
            String password = argument.substring(redir + 1);
            // A password is needed only for a secure target; it must equal the target channel's
            // topic.
            boolean secureChannel = tRoom != null && tRoom.isSecure();

            if (secureChannel) {
                // For secure channels the topic serves as the entry key.
                String key = tRoom.getTopic();

                if (! (key.equals(password))) {
                    client.sendCode(900, STRINGS[57]);
                    return;
                }
            }

            String nickname = client.getNick();

            // The move happens only when both channels exist and the target is not the current
            // channel; the old channel hears 145, the new one 220, and the client gets 340 with
            // the target name.
            if (cRoom != null && tRoom != null && ! target.equals(client.getChannel())) {
                //remove old , add to new to display to users
                cRoom.broadcastCode(145, nickname + "" + client.getFlags()+ "" + target);
                //detach old channelroom
                cRoom.detachClient(client);

                //add new, update names & send msg it happened
                tRoom.broadcastCode(220, nickname + "" + client.getFlags());
                //attach new channelroom
                tRoom.addClient(client);
                client.sendCode(340, target);
                client.setChannel(target);

                // remove the old channel if it is active and empty
                if (cRoom.isActive() && cRoom.getClientCount() == 0) {
                    // A channel that is active and now empty is deleted and its removal announced
                    // with 320 to the remaining channels.
                    channels.remove(cRoom);
                    broadcastToChannels(320, cRoom.getName());
                }
            }

            // The channel file is rewritten even when no move took place, and because this block
            // has no return the remaining comparisons still run.
            saveChannels();
        }

        if (subcommand.equals(STRINGS[45])) {
            // Only operators may request another client's connection data; for others the text
            // continues through the checks below.
            if (client.isOperator()) {
                whisper(argument, client);
                return;
            }
        }

        if (subcommand.equals(STRINGS[52])) {
            // create a channel: name, secure flag and protocol
            StringTokenizer tokens = new StringTokenizer(argument, "");
            // Exactly three fields are required: channel name, secure flag and protocol; any other
            // count and an existing name are ignored silently.
            if (tokens.countTokens() < 3 || tokens.countTokens() > 3) {
                return;
            }
            String channelName = tokens.nextToken();
            if (findChannel(channelName) != null) {
                return;
            }
            boolean privateFlag;
            // The channel is secure only when the flag equals the enabling string; any other value
            // makes it open.
            if (! tokens.nextToken().equals(STRINGS[50])) {
                privateFlag = false;
            } else {
                privateFlag = true;
            }
            String protocolString = tokens.nextToken();
            // Operators only create the channel and stay where they are.
            if (client.isOperator()) {
                createChannel(channelName, protocolString, privateFlag, client);
                return;
            }
            // Clients allowed to create channels are moved into the new channel: the old channel
            // hears 240, the new one 220, the client gets 340, and the old channel is deleted if
            // it is active and now empty.
            if (client.canCreateChannels()) {
                createChannel(channelName, protocolString, privateFlag, client);
                ChatRoom cRoom = findChannel(client.getChannel());
                ChatRoom tRoom = findChannel(channelName);
                if (cRoom == null || tRoom == null) {
                    return;
                }
                if (channelName.equals(client.getChannel())) {
                    return;
                }
                cRoom.broadcastCode(240, client.getNick() + "" + client.getFlags());
                cRoom.detachClient(client);
                tRoom.broadcastCode(220, client.getNick() + "" + client.getFlags());
                tRoom.addClient(client);
                client.sendCode(340, channelName);
                client.setChannel(channelName);
                saveChannels();
                // An inactive old channel is kept even when empty.
                if (! cRoom.isActive()) {
                    return;
                }
                if (cRoom.getClientCount() != 0) {
                    return;
                }
                String oldName = cRoom.getName();
                channels.remove(cRoom);
                broadcastToChannels(320, oldName);
                return;
            }
            // Clients with neither right get a 420 refusal.
            client.sendCode(420, STRINGS[71]);
            return;
        }

        if (subcommand.equals(STRINGS[74])) {
            // The following operator commands do nothing for a non-operator and end the handling
            // with no reply.
            if (client.isOperator()) {
                removeChannel(argument, client);
            }
            return;
        }


        if (subcommand.equals(STRINGS[35])) {
            if (client.isOperator()) {
                kickUser(argument, client);
            }
            return;
        }


        if (subcommand.equals(STRINGS[34])) {
            if (client.isOperator()) {
                setUserMode(argument, client, true);
            }
            return;
        }


        if (subcommand.equals(STRINGS[39])) {
            if (client.isOperator()) {
                setOp(findChannel(client.getChannel()), client, true);
            }
            return;
        }


        if (subcommand.equals(STRINGS[51])) {
            if (client.isOperator()) {
                clearOp(findChannel(client.getChannel()), client, true);
            }
            return;
        }

        //unmute
        if (subcommand.equals(STRINGS[63])) {
            if (client.isOperator()) {
                setUserMode(argument, client, false);
            }
            return;
        }


        if (subcommand.equals(STRINGS[53]) ) {
            // message to everyone on the server
            if (client.isOperator()) {
                broadcast(STRINGS[55] + argument);
            }
            return;
        }

        if (subcommand.equals(STRINGS[44])) {
            if (client.isOperator()) {
                broadcastToChannels(610, argument);
            }
            return;
        }

        // Shutdown is admin-only and ends the process.
        if (subcommand.equals(STRINGS[18])) {
            if (client.isAdmin()) {
                shutdown();
            }
            return;
        }

        if (subcommand.equals(STRINGS[9])) {
            if (client.isAdmin()) {
                addPendingUser(argument);
            }
            return;
        }


        if (subcommand.equals(STRINGS[29])) {
            if (client.isAdmin()) {
                disconnectUser(argument);
            }
            return;
        }


        if (subcommand.equals(STRINGS[15])) {
            if (client.isAdmin()) {
                listPendingUsers(client);
            }
            return;
        }


        // The owner check compares the argument with the configured ownerName and grants operator
        // and admin together; a wrong argument gets no reply.
        if (subcommand.equals(STRINGS[12])) {
            if (argument.equals(ownerName)) {
                //set op and send message
                client.setOperator(true);
                client.setAdmin(true);
                client.sendCode(420, STRINGS[11]);
                logMessage(client.getNick() + STRINGS[38]);
            }
            return;
        }


        // Any match in reservedNames grants operator only, not admin; scanning stops at the first
        // match.
        if (subcommand.equals(STRINGS[58])) {

            for (int e = 0; e < reservedNames.size(); e++) {
                if (argument.equals(reservedNames.elementAt(e))) {
                    client.setOperator(true);
                    client.sendCode(420, STRINGS[67]);
                    logMessage(client.getNick() + STRINGS[36]);
                    break;
                }
            }
            return;
        }

        // anything else is chat text for the client's channel
        if (! subcommand.startsWith("")) {
            // Plain chat goes to the sender's channel prefixed with its nick.
            try {
                findChannel(client.getChannel()).broadcast("" + client.getNick() + STRINGS[1] + param);
            } catch (Exception e) {
                // Any exception, such as the client's channel no longer existing and findChannel
                // returning null, removes the session.
                removeSession(client);
            }
        }
    }

    /**
     * Sends the code to every channel in order; an exception from one channel is logged and stops
     * delivery to the channels after it.
     */
    public void broadcastToChannels(int code, String message) {
        try {
            for(int i = 0; i < channels.size(); i++) {
                ((ChatRoom)channels.elementAt(i)).broadcastCode(code, message);
            }
        } catch (Exception e) {
            Logger.log(STRINGS[197]+e);
        }
    }

    /**
     * Synchronized and without a catch, so an exception from one channel stops the loop and
     * reaches the caller.
     */
    public synchronized void broadcast(String message) {
        for(int i = 0; i < channels.size(); i++) {
            ChatRoom chatRoom = (ChatRoom)channels.elementAt(i);
            chatRoom.broadcast(message);
        }
    }

    /**
     * Disconnects every client of every channel; the channels themselves stay in the Vector.
     */
    public void flushChannels() {
        for(int i = 0; i < channels.size(); i++) {
            ChatRoom chatRoom = (ChatRoom)channels.elementAt(i);
            chatRoom.disconnectAll();
        }
    }

    /**
     * Order: clients are told with code 150, disconnected, the shutdown is logged, an empty loop
     * of a million iterations spins, a thread stored in serverThread is stopped, and the process
     * exits with status 1.
     */
    private void shutdown() {
        broadcastToChannels(150, STRINGS[119]);
        flushChannels();
        logMessage(STRINGS[118]);
        // An empty loop of one million iterations that does nothing but spin.
        for (int i =0; i<1000000; i++) {}

        if (serverThread != null) {
            serverThread.stop();
        }
        // Status 1 is used for this normal shutdown as well as for fatal errors.
        System.exit(1);
    }

    /**
     * Removes the client from each channel that holds it, announces 240 with the nick there, drops
     * the nick from loggedUsers, deletes channels that are active and become empty, then records
     * the new user count.
     */
    void removeSession(Client client) {
        ChatRoom chatRoom;
        String name;
        for (int i =0; i < channels.size(); i++) {
            chatRoom = (ChatRoom)channels.elementAt(i);

            // Channels that do not hold the client are skipped.
            if (chatRoom.isNotClient(client)) {
                continue;
            }

            chatRoom.removeClient(client);

            name = client.getNick();
            chatRoom.broadcastCode(240, name);
            // Dropping the nick here is what lowers getUserCount.
            loggedUsers.remove(name);

            // The 320 announcement is sent before the channel leaves the Vector, so its own
            // clients also receive it.
            if (chatRoom.isActive() && chatRoom.getClientCount() == 0) {
               broadcastToChannels(320, chatRoom.getName());
               channels.remove(chatRoom);
            }
        }

        // The status file is rewritten even when the client was in no channel.
        writeStatus(getUserCount() + "");

        // The logged line includes the client's port only in verbose mode.
        if (verbose) {
            logMessage(STRINGS[0] + client.getNick() + STRINGS[1] + client.getPort());
        }
        else {
            logMessage(STRINGS[0] + client.getNick());
        }
    }

    /**
     * Reads a fixed binary layout: a boolean, a string, an int, a second string, an int, a long,
     * the server name string, a double and a float; it returns the second string followed by the
     * first and stores the server name as a side effect.
     */
    public String  readServerInfo(String lic) {
        String user = "";
        try {
            FileInputStream fin = new FileInputStream(lic);
            DataInputStream datain = new DataInputStream(fin);
            // Values whose content is not needed are still read, because each read moves the
            // stream past its field.
            datain.readBoolean();
            String tmpData = datain.readUTF();
            datain.readInt();
            user = datain.readUTF();
            datain.readInt();
            datain.readLong();
            // The first string is appended after the second: with first "A" and second "B" the
            // result is "BA".
            user += tmpData;
            // A successful read replaces the default serverName announced to clients at login.
            serverName = datain.readUTF();
            datain.readDouble();
            datain.readFloat();

        } catch (IOException e) {
            Logger.logException(e);
        }
        // On IOException the partly built value is returned: "" if the failure came before the
        // second string.
        return user;
    }

    /**
     * Goes to the console; this requires the Console created in the constructor.
     */
    void logMessage(String m) {
        console.print(m);
    }

    // write to stat file
    synchronized void writeStatus(String newCount) {
        // Synchronized and always writing from offset 0, so the file's first bytes hold the latest
        // count followed by the suffix from the table.
        try {
            statusFile.seek(0);
            statusFile.writeBytes(newCount + STRINGS[218]);
        } catch (IOException e) {
            printLine(STRINGS[217] + (new Date()).toLocaleString() + STRINGS[216] + e);
        }
    }

    /**
     * Rewrites the channel file with one line per channel holding its name, client count and
     * client names, or a single placeholder line when there are no channels.
     */
    public synchronized boolean saveChannels() {
        PrintWriter saveFile;

        // A null path disables saving; it is set to null below after a failure to open the file.
        if (userListPath == null) {
            return false;
        }

        try {
            // The false append flag truncates the file, so each save replaces the whole content.
            saveFile = new PrintWriter(new BufferedOutputStream(new FileOutputStream(new File(userListPath), false)));
            int i;
            for (i = 0; i < channels.size(); i++) {
                ChatRoom t = (ChatRoom)channels.elementAt(i);
                currentTopic = t.getClientNames();
                level = t.getClientCount();
                currentChannel = t.getName();
                saveFile.println(currentChannel + "" + level + "" + currentTopic);
            }

            // i equals channels.size() after the loop, so 0 here means no channel was written.
            if (i == 0) {
                saveFile.println(STRINGS[205]);
            }

            saveFile.close();
            return true;
        } catch (FileNotFoundException e) {
            System.err.println(STRINGS[204] + userListPath);
            // After this failure later calls return false at once, although this call still
            // returns true.
            userListPath = null;
        }
        return true;
    }

    public static void printLine(String s) {
        System.out.println(s);
    }

    public static void fatal(Exception e, String shutdown) {
        System.out.println(shutdown +  STRINGS[153] + e);
        System.exit(1);
    }

    /**
     * Produces a digit string from the subnet and name: both are lower-cased and trimmed, joined,
     * fitted to exactly 40 characters, folded and mixed over 20 bytes, and ten mixed bytes are
     * written out as signed decimals.
     */
    private static String computeHash(String subnet, String user) {
        int i = 0;
        int datalen = 0;

        // Lower-casing both parts makes the result independent of letter case.
        user = user.toLowerCase().trim();
        subnet = subnet.toLowerCase().trim();

        user = subnet + user;
        datalen = user.length();

        // Short input is padded with the digits 0 to 9 repeating: an input of 33 characters gets
        // "0123456" appended to reach 40.
        if (datalen < 40) {
            for(i = 0; i < (40 - datalen); i++) {
                user = user + (String.valueOf(i % 10));
            }
        }

        // Longer input is cut to its first 40 characters.
        if (datalen > 40) {
            user = user.substring(0, 40);
        }

        byte[] seed = new byte[40];
        // This String.getBytes overload keeps only the low eight bits of each character.
        user.getBytes(0, 40, seed, 0);

        // Each of the first 20 bytes gains byte 22-i; at i = 11 that is the byte itself, so
        // seed[11] is doubled, and for i from 12 on the added byte was already changed earlier in
        // the loop.
        for (i=0; i<20; i++) {
            seed[i] = (byte)(seed[i] +seed[22-i]);
        }

        user = "";
        // Ten rounds; each changes seed[i] using bytes 10+i and 19-i.
        for (i=0; i<10; i++) {
            int encodekey = 0;
            int msb = seed[10 + i];
            int lsb = seed[19 - i];
            msb = msb<<8;
            // msb shifted left by 8 has zero low bits, so the byte cast keeps only the low eight
            // bits of lsb and encodekey equals lsb.
            encodekey = (byte) (msb +lsb);
            // The arithmetic right shift is 0 to 3 places, taken from the low two bits of seed[i].
            encodekey = encodekey >> (seed[i]&3);
            seed[i] = (byte) ((int)seed[i] ^ encodekey);
            // Signed decimal text, so each byte adds one to four characters, a minus sign
            // included; the result is therefore 10 to 40 characters long.
            user += Integer.toString(seed[i], 10);
        }

        return user;
    }

    /**
     * A single argument becomes startupArg; any other number of arguments leaves it "", and only
     * an exact match with the table string turns on debug mode.
     */
    public static void main(String[] args) {
        if (args.length == 1) {
            startupArg = args[0];
            Logger.logDebug(startupArg + STRINGS[188]);
        } else {
            startupArg = "";
            Logger.logDebug(startupArg + STRINGS[186]);
        }

        // startupArg is non-null on both paths, which the binary motd loader needs in order to
        // read any records.
        if (startupArg.equals(STRINGS[187])) {
            devMode = true;
        } else {
            devMode = false;
        }

        // The constructor does all the work and starts the threads; the static reference keeps the
        // server object reachable.
        instance = new ChatServer(devMode);
    }

    /**
     * Returns 0 for any unparsable input: "7" gives 7, "x" gives 0, and null also gives 0 because
     * parseInt throws NumberFormatException for it.
     */
    private static int parseIntOrZero(String val) {
        int i = 0;
        try {
            i = Integer.parseInt(val);
        } catch (Exception e) {
            i = 0;
        }

        return i;
    }

    /**
     * Runs when the garbage collector finalizes the server; any exception while stopping the
     * thread is logged and ends the JVM with status -1.
     */
    protected void finalize() {
        try {
            Logger.logDebug(STRINGS[121]);
            serverThread.stop();
        } catch (Exception e) {
            Logger.log(STRINGS[122]);
            System.exit(-1);
        }
    }

    public boolean isDebug() {
        return debug;
    }

    /**
     *  Create a pending user
     * @param ipOrName  IP or name of target user
     */
    public void addPendingUser(String ipOrName) {
        // The entry is keyed by the ServerEvent's sender, so adding the same value again replaces
        // the older entry and restarts its expiry time.
        ServerEvent serverEvent;
        try {
            Logger.logDebug(STRINGS[193] + ipOrName);
            serverEvent = new ServerEvent(ipOrName, STRINGS[192], STRINGS[123]);
            pendingUsers.put(serverEvent.sender, serverEvent);
        } catch (Exception e) {
            Logger.log(STRINGS[191] + ipOrName + STRINGS[1] + e);
        }
    }

    /**
     *  Kick a user and record the user's IP as pending
     * @param nick nick of the target user
     */
    public void disconnectUser(String nick) {
        // Like kickUser but announced and logged with its own messages, and the client's IP is
        // also recorded in pendingUsers; an unknown nick does nothing and sends no reply.
        Client u;
        ServerEvent serverEvent;

        StringBuffer sb = new StringBuffer(40);

        for (int i =0; i < channels.size(); i++) {
            u = ((ChatRoom)channels.elementAt(i)).findClient(nick);
            if (u != null) {
                Logger.logDebug(STRINGS[209] + nick + " " + u.getIp());
                // The IP is taken before the disconnect notice so it is still available for the
                // pending entry.
                String ip = u.getIp();
                broadcastToChannels(250, nick);
                u.sendCode(150, STRINGS[207]);
                sb.append(STRINGS[7]);
                sb.append(nick);
                sb.append(STRINGS[206]);
                logMessage(sb.toString());
                try {
                    Logger.logDebug(STRINGS[208] + nick);
                    // The pending entry is keyed by the IP, not the nick, and expires after
                    // expiryMinutes like those added directly.
                    serverEvent = new ServerEvent(ip, STRINGS[192], STRINGS[123]);
                    pendingUsers.put(serverEvent.sender, serverEvent);
                } catch (Exception e) {
                    Logger.log(STRINGS[191] + nick + STRINGS[1] + e);
                }
                return;
            }
        }
    }

    /**
     * An entry is removed when it is strictly older than expiryMinutes: 16 minutes gives 960000 >
     * 900000 and it goes, exactly 15 minutes stays.
     */
    public void expirePendingUsers() {
        long now_gmt = new Date().getTime();
        ServerEvent serverEvent;
        Enumeration keyList = pendingUsers.keys();
        String senderName;

        while (keyList. hasMoreElements()) {
            senderName = (String)keyList.nextElement();
            serverEvent = (ServerEvent)pendingUsers.get(senderName);

            // Removal uses the event's sender, which is also the key it was stored under.
            if (now_gmt - serverEvent.timestamp > expiryMinutes*60000) {
                pendingUsers.remove(serverEvent.sender);
            }
        }
    }

    /**
     *  List the pending users
     */
    public void listPendingUsers(Client via) {

        // With no entries nothing is sent, not even the banner lines.
        if (pendingUsers.isEmpty()) {
            return;
        }
        // Checks admin rights itself as well, so a call from elsewhere cannot list entries to a
        // non-admin.
        if (via.isAdmin()) {
            // send banner
            via.send(STRINGS[184]);
            via.send(STRINGS[31]);

            String senderName;
            ServerEvent serverEvent;

            Enumeration keyList = pendingUsers.keys();
            while (keyList. hasMoreElements()) {
                senderName = (String)keyList.nextElement();
                serverEvent = (ServerEvent)pendingUsers.get(senderName);
                via.send(STRINGS[185] + serverEvent.sender);
            }
        }
    }

    /**
     * toCharArray returns a new array, so the string passed in is never changed; a
     * single-character string has its character XORed with 0x5e before xorString masks it again.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        // Only one-character strings get this extra step; longer ones pass through unchanged.
        if (chars.length == 1) {
            chars[0] ^= 0x5e;
        }
        return chars;
    }

    /**
     * XORs each character in place with a mask chosen by its position modulo 5: '~' at positions
     * 0, 5, 10, then '{', '4', '+', '^' for remainders 1 to 4.
     */
    private static String xorString(char[] arr) {
        int len = arr.length;
        for (int i=0; i < len; i++) {
            int mask;
            // The mask sequence repeats every five characters, so position 7 uses the mask for
            // remainder 2, '4'.
            switch(i%5) {
                case 1:
                    mask = ((int)'{');
                    break;
                case 2:
                    mask = ((int)'4');
                    break;
                case 3:
                    mask = ((int)'+');
                    break;
                case 4:
                    mask = ((int)'^');
                    break;
                default:
                    mask = ((int)'~');
                    break;
            }

            arr[i] = (char)(((int)arr[i]) ^ mask);
        }
        // intern() makes equal entries share one String instance.
        return new String(arr).intern();
    }
}
