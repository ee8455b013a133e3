/*
 * Runs the two-player handshake and the in-game messages over a room link, keeping one state byte
 * that also heads every outgoing message. The server picks a level in initMap and sends it, the
 * client echoes it in readMap, the server checks the echo and sends its image address in sendImg,
 * and the client replies in readImg. After that, both sides set up the board through the activity
 * and switch to playing. handleMessage dispatches each incoming message by its first byte and the
 * local role, and the rematch methods restart the same handshake from the server side.
 */
package com.galsatix.mahjong3;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MultiplayerHelper {

    /**
     * Set from outside once the peer link is up; on the server, initGame polls it before sending
     * the level.
     */
    public boolean isP2Pconnect;

    public enum MultiplayerGameState{
        leave,
        rematch,
        opponentLeff,
        breakConnection
    };

    /**
     * Wire codes: each message starts with one of these bytes, and currentState holds the same
     * values, so a message sent from a state carries that state's code; both peers must agree on
     * them.
     */
    static byte STATE_INIT=-1;
    static byte STATE_PLAYING=0;
    static byte STATE_GAMEOVER=2;
    static byte STATE_WON=1;
    static byte STATE_MAP_SELECT=3;
    static byte STATE_MAP_CONFIRM=4;
    static byte STATE_IMG_EXCHAGE=5;
    static byte STATE_REMATCH=6;
    static byte BREAK_CONNECTION=7;
    /**
     * Decides the role in handleMessage: only the client accepts map selections, only the server
     * accepts map confirmations, and only the server restarts the handshake for a rematch.
     */
    private boolean isServer=false;

    /**
     * Inclusive upper bound for the random level, so levels run from 0 to 99 and fit in the single
     * level byte.
     */
    static byte MaxLevel =99;

    /**
     * Fixed character length of a name on the wire; getBytesUsername pads shorter names and cuts
     * longer ones to it.
     */
    public static final int lengthOfUsername = 20;

    private byte currentState;
    private byte level;
    /**
     * True while this object builds and sends a reply; handleMessage sleeps in 100 ms steps until
     * it is false.
     */
    private boolean isProcessing;
    private Context mContext;
    private GoogleApiClient client;

    public MultiplayerHelper(Context context, GoogleApiClient apiClient) {
        mContext=context;
        client=apiClient;
        // Starts with level -1, outside the 0 to 99 range that initMap picks from.
        currentState = STATE_INIT;
        isProcessing=false;
        level=-1;
        isP2Pconnect=false;
    }

    public boolean isServer(){
        return this.isServer;
    }
    public void setUpAsServer(){
        this.isServer=true;
    }
    public void setUpAsClient(){
        this.isServer=false;
    }

    public void startMultiplayer(){
        Log.d(Mahjong3.TAG,"startMultiplayerGame");

        initGame();

    }

    void initGame(){
        Mahjong3.userName= Games.Players.getCurrentPlayer(client).getDisplayName();
        Mahjong3.userImgHref=Games.Players.getCurrentPlayer(client).getHiResImageUrl();
        // A missing image address becomes the literal "default", so the image exchange always has
        // bytes to send.
        if(Mahjong3.userImgHref==null){
            Mahjong3.userImgHref="default";
        }
            // The server blocks the calling thread, checking every 500 ms, until the link is up,
            // and then sends the level; an interrupt leaves the room. The client sends nothing
            // here and waits for the server's map message.
            if(this.isServer){
                while (!isP2Pconnect){
                    try {
                        Log.i(Mahjong3.TAG, "P2P not yet connect");
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Log.d(Mahjong3.TAG,"InterruptedException at the handleMessage");
                        breakConnection();
                        return;
                    }
                }
                initMap();
            }else{
                Log.d(Mahjong3.TAG,"Wait because isn't server");
            }



    }

    /**
     * Sends the map-select message: state byte 3, the level byte, the own score as a 4-byte int,
     * then the padded name. Called by the server at start and for a rematch.
     */
    public void initMap(){
        System.out.println("initMap");
        Random random = new Random();
        random.nextInt(6);
        // nextInt(100) yields 0 to 99, so the cast to byte keeps the value unchanged.
        level=(byte) random.nextInt(MaxLevel +1);
        Log.d(Mahjong3.TAG,"selected level " + Integer.toString(level));
        // The state is set before sending, so the peer's confirmation is later checked against map
        // select and this level.
        isProcessing=true;
        currentState=STATE_MAP_SELECT;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeByte(currentState);
            dos.writeByte(level);
            dos.writeInt(Mahjong3.userScore);
            dos.write(MultiplayerHelper.getBytesUsername(Mahjong3.userName));
        } catch (Exception ex) {
            Log.d(Mahjong3.TAG, "Don't send level!");
            currentState=BREAK_CONNECTION;
            breakConnection();
        }
        byte[] bytesMessage = bos.toByteArray();
        // send the message to all participants in the game.
        Mahjong3.getActivity().sendMultiplayerMessage(bytesMessage);
        isProcessing=false;

    }

    /**
     * Client side of the level handshake: stores the level, the opponent's score and the name,
     * then echoes a confirm message with the same layout so the server can compare levels.
     */
    public void readMap(DataInputStream dis) throws Exception {
        Log.i(Mahjong3.TAG, "readMap");

            isProcessing=true;
            currentState=STATE_MAP_CONFIRM;
            level=dis.readByte();
            int score =dis.readInt();
            List<Byte> byteList = new ArrayList<Byte>();
            // The name takes every byte left after the score, since nothing follows it in the
            // message.
            while(dis.available()!=0) {
                byteList.add(dis.readByte());
            }
            String name=MultiplayerHelper.getUsernameFromBytes(MultiplayerHelper.getArray(byteList));
            Mahjong3.opponentName=name;
            Mahjong3.opponentScore =score;

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
                try {
                    dos.writeByte(currentState);
                    dos.writeByte(level);
                    dos.writeInt(Mahjong3.userScore);
                    dos.write(MultiplayerHelper.getBytesUsername(Mahjong3.userName));
                } catch (Exception ex) {
                    Log.d(Mahjong3.TAG, "Don't read level!");
                    currentState=BREAK_CONNECTION;
                    breakConnection();
                }
            byte[] bytesMessage = bos.toByteArray();
            // send the message to all participants in the game.
            Mahjong3.getActivity().sendMultiplayerMessage(bytesMessage);
            isProcessing=false;

    }

    /**
     * Client's last handshake step: takes all remaining bytes as the server's image address, sets
     * up the board with the agreed level, and replies with its own address.
     */
    public void readImg(DataInputStream dis) throws Exception {
        Log.i(Mahjong3.TAG, "readImg");

            isProcessing=true;
            currentState=STATE_IMG_EXCHAGE;
            List<Byte> byteList = new ArrayList<Byte>();
            while (dis.available()!=0) {
                byteList.add(dis.readByte());
            }
            Mahjong3.opponentHref =MultiplayerHelper.getHrefFromBytes(MultiplayerHelper.getArray(byteList));
            Log.d(Mahjong3.TAG,"opponent href = " + Mahjong3.opponentHref);
            Mahjong3.getActivity().initMap(level);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
            try {
                dos.writeByte(currentState);
                Log.d(Mahjong3.TAG," clent send " + Mahjong3.userImgHref);
                // Unmappable characters are encoded as '?', and the receiver decodes with the same
                // ASCII charset.
                dos.write(Mahjong3.userImgHref.getBytes(Charset.forName("ASCII")));
            } catch (Exception ex) {
                Log.d(Mahjong3.TAG, "Don't send img!");
                currentState=BREAK_CONNECTION;
                breakConnection();
            }
        byte[] bytesMessage = bos.toByteArray();
        // send the message to all participants in the game.
        Mahjong3.getActivity().sendMultiplayerMessageAndStart(bytesMessage);
        // Set only after the reply is built, so the reply still starts with the image-exchange
        // code 5.
        currentState=STATE_PLAYING;
        isProcessing=false;
    }

    /**
     * Server step after a valid confirmation: sends code 5 followed by its own image address in
     * ASCII; the stream argument is not read.
     */
    public void sendImg(DataInputStream dis) throws Exception {
        Log.i(Mahjong3.TAG, "sendImg");

            isProcessing=true;
            currentState=STATE_IMG_EXCHAGE;

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            try {
                dos.writeByte(currentState);
                Log.d(Mahjong3.TAG," server send " + Mahjong3.userImgHref);
                Log.d(Mahjong3.TAG,Integer.toString(Mahjong3.userImgHref.getBytes(Charset.forName("ASCII")).length));
                dos.write(Mahjong3.userImgHref.getBytes(Charset.forName("ASCII")));
            } catch (Exception ex) {
                Log.d(Mahjong3.TAG, "Don't send img from server!");
                currentState=BREAK_CONNECTION;
                breakConnection();
            }
            byte[] bytesMessage = bos.toByteArray();
            // send the message to all participants in the game.
            Mahjong3.getActivity().sendMultiplayerMessage(bytesMessage);
            isProcessing=false;

    }

    /**
     * Map select is handled only by the client and map confirm only by the server; image exchange
     * is handled by both, in different ways. Rematch and break codes are handled by either side.
     * Any other code, or a code that does not fit the role, is dropped.
     */
    public void handleMessage(byte[] message) throws IOException {
        // Waits until a send in progress finishes; an interrupt is logged and the wait goes on.
        while (isProcessing){
            try {
                Log.i(Mahjong3.TAG, "processing " + Boolean.toString(isProcessing));
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Log.d(Mahjong3.TAG,"InterruptedException at the handleMessage");
            }
        }
        ByteArrayInputStream bis = new ByteArrayInputStream(message);
        DataInputStream dis = new DataInputStream(bis);
        byte incomingState = dis.readByte();
        Log.d(Mahjong3.TAG, "IncomingState "+ Integer.toString(incomingState));
        if (incomingState == STATE_PLAYING) {
                    // if the game has started
            if(currentState==STATE_MAP_CONFIRM){
                currentState=STATE_PLAYING;
            }else{
                int val = dis.readInt();
                Mahjong3.getActivity().setObtainedMessage(val);
                if(val == 0) {
                    currentState = STATE_GAMEOVER;
                }

            }
        }else {
                        //Stage selection
            if (incomingState == STATE_MAP_SELECT && !this.isServer()) {
                try {
                    Log.d(Mahjong3.TAG, "Attempt to read map");
                    readMap(dis);
                    try {
                        // Holds the handling thread for 2 seconds after the reply; an interrupt
                        // leaves the room.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Log.d(Mahjong3.TAG, "InterruptedException");
                        currentState=BREAK_CONNECTION;
                        breakConnection();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(Mahjong3.TAG,"Don't read map!");
                    currentState=BREAK_CONNECTION;
                    breakConnection();
                    return;
                }
            }else{
                if(incomingState == STATE_MAP_CONFIRM && this.isServer()){
                    byte incomingMapNumber=dis.readByte();
                    Log.d(Mahjong3.TAG,"incomingLevel = "+ incomingMapNumber);
                    // The echo counts only if this side is still in map select and the levels
                    // match: sent 42 and echoed 42 moves on to the image exchange, while anything
                    // else leaves the room.
                    if (currentState == STATE_MAP_SELECT && level == incomingMapNumber) {
                        Log.d(Mahjong3.TAG, "startImgExchange()");
                        // The rest of the confirmation is the client's score, then its padded name
                        // up to the end of the message.
                        int dataInt = dis.readInt();

                        List<Byte> byteList = new ArrayList<Byte>();
                        while((dis).available()!=0){
                            byteList.add((dis).readByte());
                        }
                        byte[] username = MultiplayerHelper.getArray(byteList);
                        String name=MultiplayerHelper.getUsernameFromBytes(username);
                        Mahjong3.opponentName=name;
                        Mahjong3.opponentScore =dataInt;
                        try {
                            sendImg(dis);
                        } catch (Exception e) {
                            Log.d(Mahjong3.TAG,"Don't send server userHref");
                            return;
                        }
                    }else{
                        Log.d(Mahjong3.TAG,"CurrentState!=STATE_MAP_SELECT || MapNumber!=IncomingMapNumber");
                        currentState=BREAK_CONNECTION;
                        breakConnection();
                    }
                }else{
                    if(incomingState==STATE_IMG_EXCHAGE && !this.isServer()){

                        if(Mahjong3.mpStatus==32122){
                            Mahjong3.getActivity().setRankGameType();
                        }
                        try {

                            readImg(dis);
                        }catch (Exception e) {
                            Log.d(Mahjong3.TAG,"Don't read href form server");
                            return;
                        }

                    }else{
                        if(incomingState==STATE_IMG_EXCHAGE && this.isServer()){
                            if(Mahjong3.mpStatus==32122){
                                Mahjong3.getActivity().setRankGameType();
                            }
                            // Server's end of the handshake: reads the client's address, sets up
                            // the board with its own level and starts the game.
                            isProcessing=true;
                            List<Byte> byteList = new ArrayList<Byte>();
                            while (dis.available()!=0) {
                                byteList.add(dis.readByte());
                            }
                            Mahjong3.opponentHref =MultiplayerHelper.getHrefFromBytes(MultiplayerHelper.getArray(byteList));
                            Log.d(Mahjong3.TAG,"opponent href = " + Mahjong3.opponentHref);
                            isProcessing=false;
                            Mahjong3.getActivity().initMap(level);
                            Mahjong3.getActivity().startMPGame();
                            currentState=STATE_PLAYING;

                        }else{
                            if(incomingState==STATE_REMATCH){
                                Log.d(Mahjong3.TAG,"opponent waiting rematch....");
                                waitingCommandOrRematch();
                            }else{
                                // The peer left or declined. The room is left only while a room id
                                // is set, and a rematch this side is waiting on gets the denial
                                // dialog.
                                if(incomingState==BREAK_CONNECTION && Mahjong3.getActivity().mRoomId!=null){
                                    Mahjong3.getActivity().leaveRoom();
                                    if(currentState==STATE_REMATCH){
                                        Mahjong3.getActivity().showRematchDenialDialog();
                                    }
                                }

                            }

                        }

                    }
                }
            }
        }
    }

    /**
     * Declines a rematch by sending the single byte 7 and then leaves the room.
     */
    public void sendRematchDenialMessage(){
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeByte(BREAK_CONNECTION);
        } catch (Exception ex) {
            Log.d(Mahjong3.TAG, "Don't send Message!");
            currentState=BREAK_CONNECTION;
        }
        Log.d(Mahjong3.TAG, "Sending Message!");
        byte[] bytesMessage = bos.toByteArray();
        // send the message to all participants in the game.
        Mahjong3.getActivity().sendMultiplayerMessage(bytesMessage);

        Mahjong3 activity = Mahjong3.getActivity();
        activity.leaveRoom();
    }

    /**
     * If this side already asked and is the server, a new handshake starts. Otherwise the request
     * is recorded and 1 is passed to the activity. Example: the client asks first, so the server
     * moves to rematch here, and its own later request goes straight to initMap.
     */
    public void waitingCommandOrRematch(){
        if(currentState==STATE_REMATCH && this.isServer()){
            Log.d(Mahjong3.TAG,"InitMap as server at remath");
            initMap();
        }else{
            currentState=STATE_REMATCH;
            Log.d(Mahjong3.TAG,"Switched in state STATE_REMATCH");
            Mahjong3 activity = Mahjong3.getActivity();
            activity.setMultiplayerGameState(1);
        }

    }

    /**
     * Local rematch request, mirroring waitingCommandOrRematch. If the server asks first, the
     * client moves to rematch on receipt; its later request then sends byte 6, which reaches the
     * server already in rematch, so the server calls initMap.
     */
    public void sendRematchMessage(){
        Log.d(Mahjong3.TAG,"sendRematchMessage");
        Mahjong3.getActivity().startWaiting();
        if(currentState==STATE_REMATCH && this.isServer()){
            Log.d(Mahjong3.TAG, "InitMap as server at remath and sendRematchMessage void");
            initMap();
        }else{
            currentState=STATE_REMATCH;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            try {
                dos.writeByte(currentState);
            } catch (Exception ex) {
                Log.d(Mahjong3.TAG,"Don't send rematch!");
                currentState=BREAK_CONNECTION;
                breakConnection();
            }

            byte[] bytesMessage = bos.toByteArray();
            // send the message to all participants in the game.
            Mahjong3.getActivity().sendMultiplayerMessage(bytesMessage);
        }

    }

    /**
     * The header is the current state, 0 during play, so the peer reads the int as a game value;
     * sending 0 moves this side to won.
     */
    public void sendGameMessage(int val){
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeByte(currentState);
            dos.writeInt(val);
        } catch (Exception ex) {
            Log.d(Mahjong3.TAG,"Don't send Message!");
            currentState=BREAK_CONNECTION;
            breakConnection();
        }
        Log.d(Mahjong3.TAG,"Sending Message !");
        byte[] bytesMessage = bos.toByteArray();
        // send the message to all participants in the game.
        Mahjong3.getActivity().sendMultiplayerMessage(bytesMessage);
        if(val == 0) {
            currentState = STATE_WON;
        }
    }

    public int getState(){
        return this.currentState;
    }

    /**
     * Static, so it leaves currentState unchanged; callers set BREAK_CONNECTION themselves where
     * needed.
     */
    public static void breakConnection(){
        Mahjong3 activity = Mahjong3.getActivity();
        activity.leaveRoom();
    }

    /**
     * Fits a name to exactly 20 characters before UTF-8 encoding. "Ann" becomes "Ann" plus 17 '*',
     * and a 25-character name becomes its first 17 characters plus "...". Non-ASCII characters
     * take several bytes, so the byte count can exceed 20; readers take all remaining bytes rather
     * than a fixed count.
     */
    public static byte[] getBytesUsername(String username){
        if(username.length()>lengthOfUsername){
            username = username.substring(0, (lengthOfUsername -3)) + "...";
        }else{
            username = username + repeat("*",lengthOfUsername - username.length());
        }
        byte[] result = username.getBytes(Charset.forName("UTF-8"));
        return result;
    }

    /**
     * Drops the padding by cutting at the first '*'. A name containing '*' is cut there too, while
     * one starting with '*' or containing none is returned whole.
     */
    public static String getUsernameFromBytes(byte[] username_bytes){
        String username = new String(username_bytes,Charset.forName("UTF-8"));
        int index = username.indexOf("*");
        String result = username;
        if(index>0){
            result = username.substring(0,index);
        }
        return result;
    }

    public static String getHrefFromBytes(byte[] username_bytes){
        String username = new String(username_bytes,Charset.forName("ASCII"));
        return username;
    }

    public static String repeat(String s, int n) {
        // Builds n NUL characters and replaces each with s, so repeat("*", 3) gives "***" and n =
        // 0 gives an empty string.
        return new String(new char[n]).replace("\0", s);
    }
    /**
     * Unboxes the collected bytes into an array, in list order, for the decoding helpers.
     */
    static byte[] getArray(List<Byte> data)
    {
        byte[] byteArray = new byte[data.size()];
        for(int index = 0; index < data.size(); index++)
        {
            byteArray[index] = data.get(index);
        }
        return  byteArray;
    }


    /**
     * On a dropped connection, passes 2 to the activity if play was underway and 3 otherwise.
     */
    void onDisconnectedFromRoom(){
        Mahjong3 activity = Mahjong3.getActivity();
        if(currentState==STATE_PLAYING){
            activity.setMultiplayerGameState(2);
        }else{
            activity.setMultiplayerGameState(3);
        }

    }
    /**
     * Reports 3 only when play was not underway; leaving during play reports nothing here.
     */
    void onLeftRoom(){
        Mahjong3 activity = Mahjong3.getActivity();
        Log.d(Mahjong3.TAG,"Current state at onLeftRoom " + Integer.toString(currentState));
        if(currentState!=STATE_PLAYING){
            activity.setMultiplayerGameState(3);
        }

    }
}
