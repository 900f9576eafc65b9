/*
 * Implements a TLS SSLEngine. Unwrap takes network bytes and wrap takes application bytes, and
 * each call first lets a pending handshake advance, then passes data through InputRecord or the
 * EngineCloseState output path, and returns a handshake status that tells the caller what to do
 * next. A Handshaker exists only while a handshake or renegotiation runs: it is built from the
 * connection state, fed inbound handshake records, and dropped when done, and on success its
 * session becomes the engine's session. setUseClientMode must be called before the first wrap,
 * unwrap or beginHandshake, because advanceHandshake refuses to leave the new state otherwise.
 * Fatal errors go through handleFatalError, which sends an alert, disposes keys, closes the engine
 * and keeps the exception so that later calls rethrow it.
 */
package com.ibm.jsse2;

import com.ibm.security.util.AlgorithmConstraints;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.PrivilegedAction;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;

public final class SSLEngineImpl extends SSLEngine {

    /**
     * Connection states are compared by magnitude elsewhere. Anything below STATE_ERROR counts as
     * a live connection, and only STATE_CLOSED passes the ">= STATE_CLOSED" guard in
     * sendAlertRecord, so the order of these values must be kept.
     */
    private static final int STATE_NEW = 0;

    private static final int STATE_HANDSHAKING = 1;

    private static final int STATE_ESTABLISHED = 2;

    private static final int STATE_RENEGOTIATING = 3;

    private static final int STATE_ERROR = 4;

    private static final int STATE_CLOSED = 6;

    /**
     * Set once no more inbound data will be delivered: on close, on a received close_notify, on a
     * fatal error, or when outbound is closed before any handshake. Once set, unwrap returns
     * CLOSED without reading.
     */
    private boolean inboundDone = false;

    /**
     * Holds queued outbound records and the outbound-closed flag. Its pending data makes
     * resolveHandshakeStatus report NEED_WRAP.
     */
    EngineCloseState closeState;

    private ContextImpl context;

    private SSLSessionImpl session;

    /**
     * Non-null only while a handshake or renegotiation is in progress. It is set to null when the
     * handshaker reports done or discarded, and resolveHandshakeStatus treats a non-null value as
     * "handshaking".
     */
    Handshaker handshaker;

    /**
     * Session being negotiated, exposed through getHandshakeSession. It is cleared when a
     * handshake completes and invalidated on a fatal error.
     */
    private volatile SSLSessionImpl handshakeSession;

    private int connectionState;

    private boolean sessionReady;

    /**
     * Pending key material, MAC and IV are stored as copies by their setters. Every close and
     * fatal-error path sets them back to null.
     */
    private byte[] pendingKeyMaterial;

    private byte[] pendingMac;

    private byte[] pendingIv;

    /**
     * TLS alert levels; processAlert treats any level other than LEVEL_WARNING as fatal.
     */
    static final byte LEVEL_NONE = 0x00;

    static final byte LEVEL_WARNING = 0x01;

    static final byte LEVEL_FATAL = 0x02;

    /**
     * Set when a ChangeCipherSpec is accepted and cleared when the handshaker finishes or is
     * discarded. While it is true, a second ChangeCipherSpec is rejected with unexpected_message.
     */
    private boolean renegotiating;

    /**
     * True between an accepted inbound ChangeCipherSpec and the next handshake record. Application
     * data arriving in that window is refused.
     */
    private boolean awaitingChangeCipher;

    private boolean closeNotifyReceived;

    /**
     * First fatal exception recorded. Once it is set, handleFatalError rethrows the new cause at
     * once instead of repeating the alert and cleanup.
     */
    private SSLException handshakeException;

    /**
     * Client-authentication request: 0 none, 1 wanted, 2 needed. It is shared by setWantClientAuth
     * and setNeedClientAuth, so the last call of either wins.
     */
    private byte clientAuthMode;

    private boolean sessionCreationEnabled = true;

    InputRecord inputRecord;

    OutputRecord outputRecord;

    /**
     * Captured at construction so that privileged work done on behalf of this engine can use the
     * creator's access context.
     */
    private AccessControlContext accessContext;

    private CipherSuiteList enabledCipherSuites;

    private String endpointIdAlgorithm = null;

    private AlgorithmConstraints algorithmConstraints = null;

    private boolean handshakeModeSet = false;

    /**
     * Holds the inverse of the public client-mode flag. When true, createHandshaker builds a
     * ServerHandshaker, and getUseClientMode returns its negation.
     */
    private boolean clientMode;

    private ProtocolList enabledProtocols;

    /**
     * Passed to handshakers on activation and to every output record. setClientAuthType keeps the
     * main output record in step with it.
     */
    private ClientAuthType clientAuthType = ClientAuthType.DEFAULT;

    private SessionResumeInfo sessionKeys;

    /**
     * Current read and write protection. Each starts as the NULL state, is replaced by
     * installReadCipher or installWriteCipher, and is disposed on close.
     */
    private CipherState readCipherState;

    private CipherState writeCipherState;

    private KeyState readKeyState;

    private KeyState writeKeyState;

    /**
     * wrapLock and unwrapLock let one wrap and one unwrap run at the same time. flushLock
     * serializes writing outbound records. Connection state itself is guarded by the engine
     * monitor.
     */
    private Object wrapLock;

    private Object unwrapLock;

    Object flushLock;

    private static final Debug debug;

    /**
     * True until application bytes have been written under the current write cipher. While true,
     * canUseFastPath refuses, and installWriteCipher sets it back to true.
     */
    private boolean initialFlight = true;

    /**
     * Read once from a system property in the static initializer; it defaults to true when the
     * property is absent. It selects the reduced cipher-suite list for a client's first handshake.
     */
    static boolean legacyCompat;

    private static final String[] stringTable;


    SSLEngineImpl(ContextImpl context) {
        super();
        initialize(context);
    }

    SSLEngineImpl(ContextImpl context, String peer, int port) {
        super(peer, port);
        initialize(context);
    }

    /**
     * Sets up a fresh engine in STATE_NEW with the server-side role, NULL cipher and key states,
     * default suites and protocols, and an application-data output record. The protocol defaults
     * are requested for the role the field currently means, so setUseClientMode swaps them when
     * the role changes.
     */
    private void initialize(ContextImpl context) {
        if ((debug != null) && Debug.isOn(stringTable[14])) {
            System.out.println(stringTable[31]);
        }
        this.context = context;
        this.session = SSLSessionImpl.nullSession;
        this.handshakeSession = null;
        clientMode = true;
        connectionState = STATE_NEW;
        renegotiating = false;
        readKeyState = KeyState.NULL;
        readCipherState = CipherState.NULL;
        writeKeyState = KeyState.NULL;
        writeCipherState = CipherState.NULL;
        enabledCipherSuites = CipherSuiteList.getDefault();
        enabledProtocols = new ProtocolList(this.context.getDefaultProtocols(!clientMode));
        this.wrapLock = new Object();
        this.unwrapLock = new Object();
        this.flushLock = new Object();
        accessContext = AccessController.getContext();
        outputRecord = new OutputRecord((byte) 23, this);
        inputRecord = new InputRecord(this);
        // The input record is prepared here, before any unwrap, so that the first packetLength
        // call can inspect the incoming header.
        inputRecord.prepare();
        closeState = new EngineCloseState();
    }

    /**
     * Moves NEW to HANDSHAKING or ESTABLISHED to RENEGOTIATING and builds the matching handshaker.
     * A call while a handshake is already running leaves the existing handshaker untouched, and a
     * call in the error or closed state throws IllegalStateException.
     */
    private void createHandshaker() {
        switch (connectionState) {
        case STATE_NEW:
        case STATE_ESTABLISHED:
            if (connectionState == STATE_NEW) {
                connectionState = STATE_HANDSHAKING;
            } else {
                connectionState = STATE_RENEGOTIATING;
            }
            boolean isRenegotiation = false;
            if (connectionState == STATE_RENEGOTIATING) {
                isRenegotiation = true;
                if ((debug != null) && Debug.isOn(stringTable[14])) {
                    System.out.println(getThreadName() + stringTable[47]);
                }
            }
            if (clientMode) {
                handshaker = new ServerHandshaker(this, context, enabledProtocols, clientAuthMode, clientAuthType, connectionState == STATE_HANDSHAKING, isRenegotiation);
            } else {
                handshaker = new ClientHandshaker(this, context, enabledProtocols, clientAuthType, connectionState == STATE_HANDSHAKING, isRenegotiation);
            }
            // Suite choice: a client's first handshake under legacyCompat uses the
            // initial-handshake subset; a renegotiation drops the renegotiation-signalling suite
            // if it is enabled; every other case passes the enabled list unchanged.
            if ((!clientMode) && (legacyCompat) && (!isRenegotiation)) {
                handshaker.activeCipherSuites = enabledCipherSuites.forInitialHandshake();
            } else if (isRenegotiation && enabledCipherSuites.contains(CipherSuite.RENEGOTIATION_SUITE)) {
                handshaker.activeCipherSuites = enabledCipherSuites.withoutRenegotiationSuite();
            } else {
                handshaker.setEnabledCipherSuites(enabledCipherSuites);
            }
            handshaker.setEnableSessionCreation(sessionCreationEnabled);
            break;
        case STATE_HANDSHAKING:
        case STATE_RENEGOTIATING:
            break;
        default:
            throw new IllegalStateException(stringTable[48]);
        }
    }

    /**
     * An explicit status wins. Otherwise the checks run in priority order: queued outbound data
     * gives NEED_WRAP, a handshaker with a task gives NEED_TASK, any other handshaker gives
     * NEED_UNWRAP, and a closed engine whose inbound side is still open gives NEED_UNWRAP.
     * Example: during a handshake with a close alert still queued, the result is NEED_WRAP even if
     * the handshaker also has a task.
     */
    private HandshakeStatus resolveHandshakeStatus(HandshakeStatus handshakeStatus) {
        if (handshakeStatus != null) {
            return handshakeStatus;
        }
        synchronized (this) {
            if (closeState.hasPendingData()) {
                return HandshakeStatus.NEED_WRAP;
            }
            if (handshaker != null) {
                if (handshaker.hasTask()) {
                    return HandshakeStatus.NEED_TASK;
                }
                return HandshakeStatus.NEED_UNWRAP;
            }
            if ((connectionState == STATE_CLOSED) && (!isInboundDone())) {
                return HandshakeStatus.NEED_UNWRAP;
            }
            return HandshakeStatus.NOT_HANDSHAKING;
        }
    }

    /**
     * Surfaces, on the next wrap or unwrap, any exception the handshaker recorded, for example
     * from a delegated task that ran on another thread.
     */
    private synchronized void flushHandshake() throws SSLException {
        if (handshaker != null) {
            handshaker.checkThrown();
        }
    }

    private synchronized int getConnectionState() {
        return connectionState;
    }

    private synchronized void setConnectionState(int state) {
        connectionState = state;
    }

    AccessControlContext getAccessControlContext() {
        return accessContext;
    }

    @Override
    public HandshakeStatus getHandshakeStatus() {
        return resolveHandshakeStatus(null);
    }

    /**
     * Installs the handshaker's new read keys and cipher. This is only legal mid-handshake, and
     * any other state is a protocol error. The old states are disposed only after both new ones
     * are built. A GeneralSecurityException is wrapped as SSLException.
     */
    private void installReadCipher() throws SSLException {
        if ((connectionState != STATE_HANDSHAKING) && (connectionState != STATE_RENEGOTIATING)) {
            throw new SSLProtocolException(stringTable[15]);
        }
        KeyState oldKeys = readKeyState;
        CipherState oldState = readCipherState;
        try {
            readKeyState = handshaker.newReadKeyState();
            readCipherState = handshaker.newReadCipherState();
        } catch (GeneralSecurityException generalsecurityexception) {
            throw (SSLException) new SSLException(stringTable[16]).initCause(generalsecurityexception);
        }
        oldKeys.dispose();
        oldState.dispose();
    }

    /**
     * Same as installReadCipher but for the write direction. It also resets initialFlight, so the
     * fast path stays off until application data has been written under the new keys.
     */
    void installWriteCipher() throws SSLException {
        if ((connectionState != STATE_HANDSHAKING) && (connectionState != STATE_RENEGOTIATING)) {
            throw new SSLProtocolException(stringTable[15]);
        }
        KeyState oldKeys = writeKeyState;
        CipherState oldState = writeCipherState;
        try {
            writeKeyState = handshaker.newWriteKeyState();
            writeCipherState = handshaker.newWriteCipherState();
        } catch (GeneralSecurityException generalsecurityexception) {
            throw (SSLException) new SSLException(stringTable[16]).initCause(generalsecurityexception);
        }
        oldKeys.dispose();
        oldState.dispose();
        initialFlight = true;
    }

    synchronized void setClientAuthType(ClientAuthType clientAuth) {
        clientAuthType = clientAuth;
        outputRecord.setClientAuthType(clientAuthType);
    }

    /**
     * Starts or resumes a handshake under the engine monitor. NEW requires the mode to have been
     * set first, ESTABLISHED starts a renegotiation, an ongoing renegotiation returns at once, and
     * error or closed states throw SSLException.
     */
    private synchronized void advanceHandshake() throws IOException {
        switch (connectionState) {
        case STATE_NEW:
            if (!handshakeModeSet) {
                throw new IllegalStateException(stringTable[17]);
            }
            createHandshaker();
            break;
        case STATE_HANDSHAKING:
            break;
        case STATE_ESTABLISHED:
            createHandshaker();
            break;
        case STATE_RENEGOTIATING:
            return;
        default:
            throw new SSLException(stringTable[18]);
        }
        // Activation happens once per handshaker; only a renegotiation passes the current
        // client-auth type. A client handshaker is always kickstarted to produce its first
        // message. A server handshaker is kickstarted only when renegotiating, and its transcript
        // is then reset so that the kickstart message is not hashed.
        if (handshaker.isActivated() == false) {
            if (connectionState == STATE_RENEGOTIATING) {
                handshaker.activate(clientAuthType);
            } else {
                handshaker.activate(null);
            }
            if (handshaker instanceof ClientHandshaker) {
                handshaker.kickstart();
            } else if (connectionState != STATE_HANDSHAKING) {
                handshaker.kickstart();
                handshaker.transcript.reset();
            }
        }
    }

    @Override
    public void beginHandshake() throws SSLException {
        try {
            advanceHandshake();
        } catch (Exception e) {
            handleFatalError((byte) 40, stringTable[11], e);
        }
    }

    @Override
    public SSLEngineResult unwrap(ByteBuffer netBuffer, ByteBuffer[] appBuffers, int offset, int length) throws SSLException {
        // The BufferSet is released in finally on every path. Any exception from doUnwrap is
        // turned into a fatal internal_error (80) alert, which throws, so the null return is not
        // reached.
        BufferSet buffers = new BufferSet(netBuffer, appBuffers, offset, length);
        try {
            SSLEngineResult result;
            synchronized (unwrapLock) {
                result = doUnwrap(buffers);
            }
            return result;
        } catch (Exception e) {
            handleFatalError((byte) 80, stringTable[12], e);
            return null;
        } finally {
            buffers.release();
        }
    }

    /**
     * Returns early without consuming input when inbound is done, when a freshly advanced
     * handshake must first wrap, or when a delegated task is pending. Otherwise it checks sizes
     * and then processes exactly one record.
     */
    private SSLEngineResult doUnwrap(BufferSet buffers) throws IOException {
        SSLEngineResult.HandshakeStatus status = null;
        flushHandshake();
        if (isInboundDone()) {
            return new SSLEngineResult(SSLEngineResult.Status.CLOSED, resolveHandshakeStatus(null), 0, 0);
        }
        synchronized (this) {
            if (connectionState == STATE_HANDSHAKING || connectionState == STATE_NEW) {
                advanceHandshake();
                status = resolveHandshakeStatus(null);
                if (status == HandshakeStatus.NEED_WRAP) {
                    return new SSLEngineResult(SSLEngineResult.Status.OK, status, 0, 0);
                }
            }
        }
        if (status == null) {
            status = resolveHandshakeStatus(null);
        }
        if (status == HandshakeStatus.NEED_TASK) {
            return new SSLEngineResult(SSLEngineResult.Status.OK, status, 0, 0);
        }
        // packetLength reads the record header; -1 means the header is not yet complete. An
        // oversized packet grows the session buffers once, and anything above 33305 bytes is
        // rejected as a protocol error.
        int packetLength = inputRecord.packetLength(buffers.netBuffer);
        if (packetLength > session.getPacketBufferSize()) {
            if (packetLength > 33305) {
                throw new SSLProtocolException(stringTable[35] + packetLength);
            }
            session.expandBufferSizes();
        }
        // The 5-byte TLS record header is not delivered, so the application buffers need
        // packetLength - 5 bytes. Example: a 16389-byte record needs 16384 bytes of space, so
        // 16000 bytes of space gives BUFFER_OVERFLOW with nothing consumed.
        if (packetLength - 5 > buffers.appRemaining()) {
            return new SSLEngineResult(SSLEngineResult.Status.BUFFER_OVERFLOW, status, 0, 0);
        }
        // The overflow check above cannot fire for -1 because -6 never exceeds the space left.
        // Here a missing header or a partial record returns BUFFER_UNDERFLOW so the caller reads
        // more network data.
        if ((packetLength == -1) || (buffers.netBuffer.remaining() < packetLength)) {
            return new SSLEngineResult(SSLEngineResult.Status.BUFFER_UNDERFLOW, status, 0, 0);
        }
        try {
            status = processInboundRecord(buffers);
        } catch (SSLException ssle) {
            throw ssle;
        } catch (IOException e) {
            SSLException ssle = new SSLException(stringTable[34]);
            ssle.initCause(e);
            throw ssle;
        }
        SSLEngineResult.Status resultStatus;
        if (isInboundDone()) {
            resultStatus = SSLEngineResult.Status.CLOSED;
        } else {
            resultStatus = SSLEngineResult.Status.OK;
        }
        status = resolveHandshakeStatus(status);
        return new SSLEngineResult(resultStatus, status, buffers.netBytes(), buffers.appBytes());
    }

    /**
     * Reads, decrypts and dispatches one record by TLS content type: 21 alert, 20
     * ChangeCipherSpec, 23 application data, 22 handshake. It returns the resulting handshake
     * status. Nothing is read once the engine is in STATE_ERROR.
     */
    private HandshakeStatus processInboundRecord(BufferSet buffers) throws IOException {
        HandshakeStatus status = null;
        ByteBuffer decrypted = null;
        ByteBuffer bb = null;
        if (getConnectionState() != STATE_ERROR) {
            try {
                bb = inputRecord.readRecord(buffers.netBuffer);
            } catch (IOException e) {
                // A malformed record becomes a fatal unexpected_message (10) alert. reportAlert
                // always throws, so decryption never sees a null record.
                reportAlert((byte) 10, e);
            }
            try {
                decrypted = inputRecord.decrypt(readCipherState, readKeyState, bb);
            } catch (BadPaddingException e) {
                // A padding or MAC failure on a handshake record is reported as handshake_failure
                // (40), and on any other record as bad_record_mac (20).
                handleFatalError(inputRecord.contentType() == 22 ? (byte) 40 : (byte) 20, e.getMessage(), e);
            }
            synchronized (this) {
                switch (inputRecord.contentType()) {
                case 21:
                    processAlert();
                    break;
                case 20:
                    // A ChangeCipherSpec is accepted only mid-handshake when the handshaker
                    // expects one and none was accepted yet. Its body must be exactly the single
                    // byte 0x01. Both checks end in a throwing alert, so the steps after them run
                    // only for a valid message.
                    if ((connectionState != STATE_HANDSHAKING && connectionState != STATE_RENEGOTIATING) || handshaker.expectingChangeCipherSpec() == false || renegotiating == true) {
                        reportAlert((byte) 10, stringTable[21] + connectionState + stringTable[24] + handshaker.state);
                    } else if (inputRecord.available() != 1 || inputRecord.read() != 0x01) {
                        reportAlert((byte) 10, stringTable[20]);
                    }
                    renegotiating = true;
                    installReadCipher();
                    awaitingChangeCipher = true;
                    break;
                case 23:
                    // Application data is refused before the handshake is established and between
                    // ChangeCipherSpec and Finished. After inbound close it is read but silently
                    // dropped.
                    if (connectionState != STATE_ESTABLISHED && connectionState != STATE_RENEGOTIATING && connectionState != STATE_CLOSED) {
                        throw new SSLProtocolException(stringTable[23] + connectionState);
                    } else if (awaitingChangeCipher) {
                        throw new SSLProtocolException(stringTable[25]);
                    } else if (!inboundDone) {
                        buffers.deliver(decrypted.slice());
                    }
                    break;
                case 22:
                    // A handshake record while established starts a renegotiation via
                    // createHandshaker. The awaitingChangeCipher flag tells the handshaker whether
                    // this record follows a ChangeCipherSpec, for example the Finished message,
                    // and it is cleared right after.
                    createHandshaker();
                    if (handshaker.isActivated() == false) {
                        if (connectionState == STATE_RENEGOTIATING) {
                            handshaker.activate(clientAuthType);
                        } else {
                            handshaker.activate(null);
                        }
                    }
                    handshaker.processRecord(inputRecord, awaitingChangeCipher);
                    awaitingChangeCipher = false;
                    // A discarded handshaker, such as an ignored renegotiation request, returns
                    // the engine to ESTABLISHED without changing the session.
                    if (handshaker.discarded) {
                        handshaker = null;
                        renegotiating = false;
                        if (connectionState == STATE_RENEGOTIATING) {
                            connectionState = STATE_ESTABLISHED;
                        }
                        break;
                    } else if (handshaker.isDone() == true) {
                        session = handshaker.getSession();
                        handshakeSession = null;
                        if (!closeState.hasPendingData()) {
                            status = HandshakeStatus.FINISHED;
                        }
                        sessionKeys = session.getResumeInfo();
                        handshaker = null;
                        connectionState = STATE_ESTABLISHED;
                        renegotiating = false;
                    } else if (handshaker.hasTask()) {
                        status = HandshakeStatus.NEED_TASK;
                    }
                    break;
                default:
                    if ((debug != null) && Debug.isOn(stringTable[14])) {
                        System.out.println(getThreadName() + stringTable[22] + inputRecord.contentType());
                    }
                    break;
                }
                status = resolveHandshakeStatus(status);
                // After a clean record on a live connection, a read-side key limit may trigger a
                // fatal alert or a renegotiation. When it does, the status is recomputed so the
                // caller sees the new handshake.
                if (connectionState < STATE_ERROR && !isInboundDone() && status == HandshakeStatus.NOT_HANDSHAKING && checkPendingHandshake(readCipherState, inputRecord.contentType())) {
                    status = resolveHandshakeStatus(null);
                }
            }
        }
        return status;
    }

    @Override
    public SSLEngineResult wrap(ByteBuffer[] appBuffers, int offset, int length, ByteBuffer netBuffer) throws SSLException {
        // Writes are refused before anything is consumed unless the network buffer has at least
        // 16921 bytes free. Example: a 16384-byte buffer always gets BUFFER_OVERFLOW with zero
        // bytes consumed.
        BufferSet buffers = new BufferSet(appBuffers, offset, length, netBuffer);
        int remaining = netBuffer.remaining();
        OutputRecord outRec = outputRecord;
        SSLEngineResult result;
        if (remaining < 16921) {
            return new SSLEngineResult(SSLEngineResult.Status.BUFFER_OVERFLOW, resolveHandshakeStatus(null), 0, 0);
        }
        try {
            synchronized (wrapLock) {
                result = doWrap(buffers);
            }
        } catch (Exception e) {
            // Any bytes already taken from the application buffers are rolled back before the
            // fatal internal_error alert is raised, so the caller's buffer positions do not count
            // data that was never sent.
            buffers.rollback();
            handleFatalError((byte) 80, stringTable[12], e);
            return null;
        } finally {
            buffers.release();
        }
        return result;
    }

    /**
     * Mirrors doUnwrap for the outbound side. It returns without producing data when outbound is
     * closed, when a freshly advanced handshake must first read from the peer, or when a delegated
     * task is pending.
     */
    private SSLEngineResult doWrap(BufferSet buffers) throws IOException {
        HandshakeStatus status = null;
        flushHandshake();
        if (closeState.isOutboundDone()) {
            return new SSLEngineResult(SSLEngineResult.Status.CLOSED, resolveHandshakeStatus(null), 0, 0);
        }
        synchronized (this) {
            if (connectionState == STATE_HANDSHAKING || connectionState == STATE_NEW) {
                advanceHandshake();
                status = resolveHandshakeStatus(null);
                if (status == HandshakeStatus.NEED_UNWRAP) {
                    return new SSLEngineResult(SSLEngineResult.Status.OK, status, 0, 0);
                }
            }
        }
        if (status == null) {
            status = resolveHandshakeStatus(null);
        }
        if (status == HandshakeStatus.NEED_TASK) {
            return new SSLEngineResult(SSLEngineResult.Status.OK, status, 0, 0);
        }
        try {
            // flushLock keeps this write from interleaving with records flushed through
            // flushOutbound, such as alerts.
            synchronized (flushLock) {
                status = processOutbound(outputRecord, buffers);
            }
        } catch (SSLException ssle) {
            throw ssle;
        } catch (IOException e) {
            SSLException ssle = new SSLException(stringTable[46]);
            ssle.initCause(e);
            throw ssle;
        }
        SSLEngineResult.Status resultStatus;
        if (isOutboundDone()) {
            resultStatus = SSLEngineResult.Status.CLOSED;
        } else {
            resultStatus = SSLEngineResult.Status.OK;
        }
        status = resolveHandshakeStatus(status);
        return new SSLEngineResult(resultStatus, status, buffers.appBytes(), buffers.netBytes());
    }

    /**
     * Encrypts queued handshake or alert records or application data through closeState. It then
     * checks write-side key limits on a live connection and recomputes the status if a
     * renegotiation or fatal alert was triggered.
     */
    private HandshakeStatus processOutbound(OutputRecord outRec, BufferSet buffers) throws IOException {
        HandshakeStatus status = resolveHandshakeStatus(closeState.writeRecord(outRec, buffers, writeCipherState, writeKeyState));
        if ((connectionState < STATE_ERROR) && (isOutboundDone() == false) && (status == HandshakeStatus.NOT_HANDSHAKING) && checkPendingHandshake(writeCipherState, outRec.contentType())) {
            status = resolveHandshakeStatus(null);
        }
        // Only a write that actually consumed application bytes ends the initial flight and makes
        // the fast path available.
        if (initialFlight && buffers.appBytes() > 0) {
            initialFlight = false;
        }
        return status;
    }

    /**
     * The fast path needs all four conditions: a client-auth value no higher than the fast-path
     * limit, keys that support it, the initial flight already sent, and the provider-wide switch
     * on.
     */
    boolean canUseFastPath(KeyState keys, ClientAuthType clientAuth) {
        return (clientAuth.value <= ClientAuthType.FAST_PATH_LIMIT.value) && (keys.supportsFastPath()) && (!initialFlight) && (ProviderConfig.fastPathEnabled);
    }

    /**
     * Queues a record under the current write protection and, on a live connection whose outbound
     * side is open, checks whether the write keys now require a new handshake.
     */
    void flushOutbound(OutputRecord outrec) throws IOException {
        closeState.queueRecord(outrec, writeCipherState, writeKeyState);
        if ((connectionState < STATE_ERROR) && (isOutboundDone() == false)) {
            checkPendingHandshake(writeCipherState, outrec.contentType());
        }
    }

    /**
     * Returns false in error or closed states and under the NULL cipher. An exhausted cipher
     * raises a fatal handshake_failure alert, which throws. A cipher due for renegotiation starts
     * a handshake, unless the record is itself a handshake record, and returns true so the caller
     * recomputes its status.
     */
    private boolean checkPendingHandshake(CipherState state, byte cType) throws IOException {
        if ((connectionState >= STATE_ERROR) || (state == CipherState.NULL)) {
            return false;
        }
        if (state.isExhausted()) {
            if ((debug != null) && Debug.isOn(stringTable[14])) {
                System.out.println(getThreadName() + stringTable[40] + stringTable[42]);
            }
            reportAlert((byte) 40, stringTable[44]);
            return true;
        } else if ((cType != 22) && state.needsRenegotiation()) {
            if ((debug != null) && Debug.isOn(stringTable[14])) {
                System.out.println(getThreadName() + stringTable[41] + stringTable[43]);
            }
            beginHandshake();
            return true;
        }
        return false;
    }

    /**
     * Closing before any handshake sends nothing and also marks inbound done. Error and closed
     * states send nothing. Every other state first sends a warning close_notify (0), and it does
     * so while the state is still live so that sendAlertRecord does not skip it.
     */
    private void closeOutboundInternal() {
        if ((debug != null) && Debug.isOn(stringTable[14])) {
            System.out.println(getThreadName() + stringTable[45]);
        }
        if (closeState.isOutboundDone()) {
            return;
        }
        switch (connectionState) {
        case STATE_NEW:
            closeState.closeOutbound();
            inboundDone = true;
            break;
        case STATE_ERROR:
        case STATE_CLOSED:
            break;
        default:
            sendAlert((byte) 0);
            closeState.closeOutbound();
            break;
        }
        // The write keys and session material are dropped on every path that gets past the early
        // return, including the no-alert cases.
        writeKeyState.dispose();
        writeCipherState.dispose();
        sessionKeys = null;
        sessionReady = false;
        pendingKeyMaterial = null;
        pendingMac = null;
        pendingIv = null;
        connectionState = STATE_CLOSED;
    }

    @Override
    public synchronized void closeOutbound() {
        if ((debug != null) && Debug.isOn(stringTable[14])) {
            System.out.println(getThreadName() + stringTable[13]);
        }
        closeOutboundInternal();
    }

    @Override
    public boolean isOutboundDone() {
        return closeState.isOutboundDone();
    }

    /**
     * Also closes the outbound side, so closing inbound always closes the whole engine. It is
     * idempotent through inboundDone.
     */
    private void closeInboundInternal() {
        if ((debug != null) && Debug.isOn(stringTable[14])) {
            System.out.println(getThreadName() + stringTable[53]);
        }
        if (inboundDone) {
            return;
        }
        closeOutboundInternal();
        inboundDone = true;
        readKeyState.dispose();
        readCipherState.dispose();
        sessionKeys = null;
        sessionReady = false;
        pendingKeyMaterial = null;
        pendingMac = null;
        pendingIv = null;
        connectionState = STATE_CLOSED;
    }

    @Override
    public synchronized void closeInbound() throws SSLException {
        if ((debug != null) && Debug.isOn(stringTable[14])) {
            System.out.println(getThreadName() + stringTable[19]);
        }
        // Closing inbound after the handshake started without having received the peer's
        // close_notify is treated as a fatal internal_error (80). That call throws, so the plain
        // close below runs only when no alert was raised.
        if (!inboundDone && (connectionState != STATE_NEW) && !closeNotifyReceived) {
            closeNotifyReceived = true;
            reportAlert((byte) 80, (String) null);
        }
        closeInboundInternal();
    }

    @Override
    public synchronized boolean isInboundDone() {
        return inboundDone;
    }

    @Override
    public synchronized SSLSession getSession() {
        return session;
    }

    public synchronized SSLSession getHandshakeSession() {
        return handshakeSession;
    }

    synchronized void setHandshakeSession(SSLSessionImpl session) {
        handshakeSession = session;
    }

    /**
     * Returns the handshaker's next pending task, or null when no handshake is running. A null
     * result from the handshaker presumably also means no task is pending.
     */
    @Override
    public synchronized Runnable getDelegatedTask() {
        if (handshaker != null) {
            return handshaker.getTask();
        }
        return null;
    }

    /**
     * Only non-fatal alerts go through here. Fatal ones are sent from handleFatalError with
     * LEVEL_FATAL.
     */
    void sendAlert(byte description) {
        sendAlertRecord(LEVEL_WARNING, description);
    }

    synchronized void reportAlert(byte description, String reason) throws SSLException {
        handleFatalError(description, reason, null);
    }

    synchronized void reportAlert(byte description, Throwable throwable) throws SSLException {
        handleFatalError(description, null, throwable);
    }

    /**
     * Always ends by throwing. A null reason gets a default text, and a null cause is replaced by
     * an exception built from the alert. If a fatal error was already recorded, the cause is
     * rethrown at once and no second alert is sent.
     */
    synchronized void handleFatalError(byte description, String reason, Throwable cause) throws SSLException {
        if (reason == null) {
            reason = stringTable[29];
        }
        if (cause == null) {
            cause = AlertFactory.createException(description, cause, reason);
        }
        if (handshakeException != null) {
            if ((debug != null) && Debug.isOn(stringTable[14])) {
                System.out.println(getThreadName() + stringTable[26] + cause.toString());
            }
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else if (cause instanceof SSLException) {
                throw (SSLException) cause;
            } else if (cause instanceof Exception) {
                SSLException ssle = new SSLException(stringTable[28]);
                ssle.initCause(cause);
                throw ssle;
            }
        }
        if ((debug != null) && Debug.isOn(stringTable[14])) {
            System.out.println(getThreadName() + stringTable[30] + description + stringTable[27] + reason + "\n" + cause.toString());
        }
        // The state is switched to STATE_ERROR before the alert is sent. As a result
        // sendAlertRecord's handshaking guard is bypassed, and the key-limit check in
        // flushOutbound does not run for this record. No alert is sent if the engine never left
        // STATE_NEW.
        int state = connectionState;
        connectionState = STATE_ERROR;
        inboundDone = true;
        session.invalidate();
        if (handshakeSession != null) {
            handshakeSession.invalidate();
        }
        if (state == STATE_NEW) {
        } else {
            sendAlertRecord(LEVEL_FATAL, description);
        }
        // The stored exception is reused by later calls. A non-SSL cause is wrapped in an alert
        // exception, but a RuntimeException cause is still thrown as itself below.
        if (cause instanceof SSLException) {
            handshakeException = (SSLException) cause;
        } else {
            handshakeException = AlertFactory.createException(description, cause, reason);
        }
        closeState.closeOutbound();
        connectionState = STATE_CLOSED;
        readKeyState.dispose();
        readCipherState.dispose();
        writeKeyState.dispose();
        writeCipherState.dispose();
        sessionKeys = null;
        sessionReady = false;
        pendingKeyMaterial = null;
        pendingMac = null;
        pendingIv = null;
        if (cause instanceof RuntimeException) {
            throw (RuntimeException) cause;
        }
        throw handshakeException;
    }

    /**
     * Reads the two alert bytes, level then description. A warning close_notify during the initial
     * handshake is an unexpected_message. Outside the initial handshake, a warning close_notify
     * closes the inbound side, and other warnings go to the handshaker if one exists. Any other
     * level is fatal.
     */
    private void processAlert() throws IOException {
        byte level = (byte) inputRecord.read();
        byte description = (byte) inputRecord.read();
        if (description == -1) {
            reportAlert((byte) 47, stringTable[8]);
        }
        if ((debug != null) && (Debug.isOn(stringTable[5]) || Debug.isOn(stringTable[2]))) {
            synchronized (System.out) {
                System.out.print(getThreadName());
                System.out.print(stringTable[10] + clientAuthType + stringTable[6]);
                if (level == LEVEL_FATAL) {
                    System.out.print(stringTable[3]);
                } else if (level == LEVEL_WARNING) {
                    System.out.print(stringTable[0]);
                } else {
                    System.out.print(stringTable[7] + (0xff & level) + stringTable[4]);
                }
                System.out.println(AlertFactory.describe(description));
            }
        }
        if (level == LEVEL_WARNING) {
            if (description == 0) {
                if (connectionState == STATE_HANDSHAKING) {
                    reportAlert((byte) 10, stringTable[1]);
                } else {
                    closeNotifyReceived = true;
                    closeInboundInternal();
                }
            } else if (handshaker != null) {
                handshaker.handleWarning(description);
            }
        } else {
            // The peer's alert is kept as the recorded exception when none exists yet. The
            // following reportAlert then finds it set and throws immediately, without sending an
            // alert back.
            String reason = stringTable[9] + AlertFactory.describe(description);
            if (handshakeException == null) {
                handshakeException = AlertFactory.createAlertException(description, reason);
            }
            reportAlert((byte) 10, reason);
        }
    }

    /**
     * Writes a two-byte alert record and flushes it right away. Nothing is sent once closed, or
     * during the initial handshake before the handshaker has started. A failing flush is only
     * logged, so sending an alert never throws.
     */
    private void sendAlertRecord(byte level, byte description) {
        if (connectionState >= STATE_CLOSED) {
            return;
        }
        if (connectionState == STATE_HANDSHAKING && (handshaker == null || handshaker.isStarted() == false)) {
            return;
        }
        OutputRecord rec = new OutputRecord((byte) 21, this);
        rec.setClientAuthType(clientAuthType);
        boolean extraDebug = ((debug != null) && Debug.isOn(stringTable[14]));
        if (extraDebug) {
            synchronized (System.out) {
                System.out.print(getThreadName());
                System.out.print(stringTable[49] + clientAuthType + stringTable[6]);
                if (level == LEVEL_FATAL) {
                    System.out.print(stringTable[3]);
                } else if (level == LEVEL_WARNING) {
                    System.out.print(stringTable[0]);
                } else {
                    System.out.print(stringTable[51] + (0xff & level) + stringTable[4]);
                }
                System.out.println(stringTable[52] + AlertFactory.describe(description));
            }
        }
        rec.write(level);
        rec.write(description);
        try {
            flushOutbound(rec);
        } catch (IOException e) {
            if (extraDebug) {
                System.out.println(getThreadName() + stringTable[50] + e);
            }
        }
    }

    @Override
    public synchronized void setEnableSessionCreation(boolean enable) {
        sessionCreationEnabled = enable;
        if (handshaker != null && handshaker.isActivated() == false) {
            handshaker.setEnableSessionCreation(sessionCreationEnabled);
        }
    }

    @Override
    public synchronized boolean getEnableSessionCreation() {
        return sessionCreationEnabled;
    }

    /**
     * Maps true to mode 2 (need) and false to 0. Because mode 1 (want) shares the field,
     * setNeedClientAuth(false) also turns off a previous want request.
     */
    @Override
    public synchronized void setNeedClientAuth(boolean val) {
        clientAuthMode = (val ? (byte) 2 : (byte) 0);
        if (handshaker != null && handshaker instanceof ServerHandshaker && handshaker.isActivated() == false) {
            ((ServerHandshaker) handshaker).setClientAuth(clientAuthMode);
        }
    }

    @Override
    public synchronized boolean getNeedClientAuth() {
        return clientAuthMode == 2;
    }

    /**
     * Maps true to mode 1 (want) and false to 0, replacing any earlier need setting in the shared
     * field.
     */
    @Override
    public synchronized void setWantClientAuth(boolean val) {
        clientAuthMode = (val ? (byte) 1 : (byte) 0);
        if (handshaker != null && handshaker instanceof ServerHandshaker && handshaker.isActivated() == false) {
            ((ServerHandshaker) handshaker).setClientAuth(clientAuthMode);
        }
    }

    @Override
    public synchronized boolean getWantClientAuth() {
        return clientAuthMode == 1;
    }

    /**
     * Stores the inverse of flag. In STATE_NEW it only records the role. If the protocol list is
     * still the default for the old role, it is replaced by the default for the new role. During
     * an initial handshake whose handshaker is not yet activated, the engine goes back to NEW and
     * rebuilds the handshaker for the new role.
     */
    @Override
    public synchronized void setUseClientMode(boolean flag) {
        switch (connectionState) {
        case STATE_NEW:
            if (clientMode != !flag && ProtocolList.isDefault(enabledProtocols, clientMode)) {
                enabledProtocols = ProtocolList.getDefault(!flag);
            }
            clientMode = !flag;
            handshakeModeSet = true;
            break;
        case STATE_HANDSHAKING:
            assert (handshaker != null);
            if (!handshaker.isActivated()) {
                if (clientMode != !flag && ProtocolList.isDefault(enabledProtocols, !flag)) {
                    enabledProtocols = ProtocolList.getDefault(!flag);
                }
                clientMode = !flag;
                connectionState = STATE_NEW;
                createHandshaker();
                break;
            }
        // An activated handshaker falls through from the case above, so changing the role once a
        // handshake has really started, or in any later state, throws IllegalArgumentException.
        default:
            if ((debug != null) && Debug.isOn(stringTable[14])) {
                System.out.println(getThreadName() + stringTable[33] + connectionState);
            }
            throw new IllegalArgumentException(stringTable[32]);
        }
    }

    @Override
    public synchronized boolean getUseClientMode() {
        return !clientMode;
    }

    @Override
    public String[] getSupportedCipherSuites() {
        CipherSuiteList.initialize();
        return CipherSuiteList.getSupported().toStringArray();
    }

    /**
     * Replaces the enabled list. A handshaker not yet activated gets the new suites, with the
     * initial-handshake subset for a client's first handshake under legacyCompat.
     */
    @Override
    public synchronized void setEnabledCipherSuites(String[] suiteNames) {
        enabledCipherSuites = new CipherSuiteList(suiteNames);
        if ((handshaker != null) && (handshaker.isActivated() == false)) {
            handshaker.setEnabledCipherSuites(enabledCipherSuites);
            if (!clientMode && legacyCompat && (connectionState != STATE_RENEGOTIATING)) {
                handshaker.activeCipherSuites = enabledCipherSuites.forInitialHandshake();
            } else {
                handshaker.activeCipherSuites = enabledCipherSuites;
            }
        }
    }

    @Override
    public synchronized String[] getEnabledCipherSuites() {
        CipherSuiteList l = enabledCipherSuites;
        l.withoutRenegotiationSuite();
        return l.toStringArray();
    }

    @Override
    public String[] getSupportedProtocols() {
        return ProtocolList.getSupported().toStringArray();
    }

    /**
     * Applies to the next handshake, and to the current one only while its handshaker is not yet
     * activated.
     */
    @Override
    public synchronized void setEnabledProtocols(String[] protocols) {
        enabledProtocols = new ProtocolList(protocols);
        if (handshaker != null && handshaker.isActivated() == false) {
            handshaker.setEnabledProtocols(enabledProtocols);
        }
    }

    @Override
    public synchronized String[] getEnabledProtocols() {
        return enabledProtocols.toStringArray();
    }

    /**
     * Returns the base parameters extended with the endpoint identification algorithm and
     * algorithm constraints stored on this engine.
     */
    @Override
    public synchronized SSLParameters getSSLParameters() {
        SSLParameters params = super.getSSLParameters();
        ExtendedSSLParameters p = new ExtendedSSLParameters(params);
        p.setIdentificationAlgorithm(endpointIdAlgorithm);
        p.setConstraints(algorithmConstraints);
        return p;
    }

    /**
     * Extended parameters also update the stored identification algorithm and constraints, and
     * they are passed to a handshaker that has not started yet. Plain SSLParameters leave both
     * unchanged.
     */
    @Override
    public synchronized void setSSLParameters(SSLParameters params) {
        super.setSSLParameters(params);
        if (params instanceof ExtendedSSLParameters) {
            ExtendedSSLParameters p = (ExtendedSSLParameters) params;
            endpointIdAlgorithm = p.getIdentificationAlgorithm();
            algorithmConstraints = p.getConstraints();
            if ((handshaker != null) && (handshaker.isStarted() == false)) {
                handshaker = handshaker;
                handshaker.setIdentificationAlgorithm(endpointIdAlgorithm);
                handshaker.setAlgorithmConstraints(algorithmConstraints);
            }
        }
    }

    private static String getThreadName() {
        return Thread.currentThread().getName();
    }

    boolean isRenegotiating() {
        return renegotiating;
    }

    @Override
    public String toString() {
        // Builds the hex identity hash, the peer host or a placeholder when none was given, the
        // peer port, and the current session's cipher suite.
        StringBuilder retval = new StringBuilder(80);
        retval.append(Integer.toHexString(hashCode()));
        retval.append("").append(stringTable[39]);
        String host = getPeerHost();
        retval.append(host == null ? stringTable[37] : host);
        retval.append(stringTable[38]).append(Integer.toString(getPeerPort()));
        retval.append(stringTable[36]).append(getSession().getCipherSuite());
        retval.append("");
        return retval.toString();
    }

    SessionResumeInfo getSessionKeys() {
        return sessionKeys;
    }

    boolean isSessionReady() {
        return sessionReady;
    }

    void setSessionReady(boolean ready) {
        sessionReady = ready;
    }

    /**
     * Returns the stored array itself, not a copy, so a caller's changes to it show in the engine.
     * The MAC and IV getters below do the same.
     */
    byte[] getPendingKeyMaterial() {
        return pendingKeyMaterial;
    }

    byte[] getPendingMac() {
        return pendingMac;
    }

    /**
     * Stores a private copy, so later changes to the caller's array do not affect the engine. A
     * null argument throws NullPointerException.
     */
    void setPendingKeyMaterial(byte[] keyMaterial) {
        pendingKeyMaterial = new byte[keyMaterial.length];
        System.arraycopy(keyMaterial, 0, pendingKeyMaterial, 0, keyMaterial.length);
    }

    void setPendingMac(byte[] mac) {
        pendingMac = new byte[mac.length];
        System.arraycopy(mac, 0, pendingMac, 0, mac.length);
    }

    byte[] getPendingIv() {
        return pendingIv;
    }

    void setPendingIv(byte[] iv) {
        pendingIv = new byte[iv.length];
        System.arraycopy(iv, 0, pendingIv, 0, iv.length);
    }

    // First step of decoding an obfuscated string constant
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x6f;
        }
        return chars;
    }

    // Second step of decoding an obfuscated string constant
    private static String decode(char[] chars) {
        // XORs each character with a key chosen by its index modulo 5, cycling through five fixed
        // values, and returns the interned result.
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
            case 0:
                key = 114;
                break;
            case 1:
                key = 56;
                break;
            case 2:
                key = 75;
                break;
            case 3:
                key = 3;
                break;
            default:
                key = 111;
                break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        stringTable = new String[] {
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))
        };

        // The debug instance and the message strings are ready before any engine is built, because
        // static initialization finishes before the first constructor call.
        debug = Debug.getInstance(stringTable[14]);
        if ((debug != null) && Debug.isOn(stringTable[2])) {
            if (ProviderConfig.fastPathEnabled) {
                System.out.println(decode(toChars("")));
            } else {
                System.out.println(decode(toChars("")));
            }
        }

        // The property name uses its own key
        char[] nameChars = "".toCharArray();
        // Same index-modulo-5 XOR scheme as decode, but with a different set of five keys.
        for (int index = 0; index < nameChars.length; index++) {
            int key;
            switch (index % 5) {
            case 0:
                key = 113;
                break;
            case 1:
                key = 2;
                break;
            case 2:
                key = 55;
                break;
            case 3:
                key = 46;
                break;
            default:
                key = 60;
                break;
            }
            nameChars[index] = (char) (nameChars[index] ^ key);
        }
        final String propertyName = new String(nameChars).intern();

        // The system property is read inside a privileged action so that a security manager's
        // policy for the calling code does not block the lookup.
        String property = (String) AccessController.doPrivileged(new PrivilegedAction() {
            @Override
            public Object run() {
                return System.getProperty(propertyName);
            }
        });
        // With no property set, legacyCompat is on. With the property set, legacyCompat is on
        // unless the value matches a fixed string, ignoring case.
        if (property != null)
            legacyCompat = !property.equalsIgnoreCase(decode(toChars("")));
        else legacyCompat = true;

        if ((debug != null) && Debug.isOn(stringTable[2])) {
            if (legacyCompat) {
                System.out.println(decode(toChars("")));
            } else {
                System.out.println(decode(toChars("")));
            }
        }
    }
}
