/*
 * A mutable value object that carries one player command: a SmartPlayer.PlayCommandType plus
 * whichever parameters that command needs. Each constructor fills the type and at most two related
 * fields, and the setters fill the rest afterwards. No field is checked or validated here, and
 * there is no equals or hashCode, so two commands with equal fields are still different objects.
 */
package tv.solrora.player.manager;

import android.graphics.Rect;
import android.view.SurfaceHolder;

import tv.solrora.player.SmartPlayer;

public class PlayCommand {
	/**
	 * The only field that every constructor assigns; each other field keeps its Java default (0,
	 * false or null) until a matching constructor or setter sets it.
	 */
	private SmartPlayer.PlayCommandType playCommandType;
	private int pos;
	private Rect rect;
	private int intBuffer;
	private int streamType;
	private String mPlayAddr;
	/**
	 * Set only by the array constructor or its setter, while mPlayAddr is set only by the
	 * single-address constructor or its setter, so a command built one way has the other field
	 * null.
	 */
	private String[] mPlayAddrs;
	private SurfaceHolder mHolder;
	private String[] urls;
	private String url;
	private int playerType;
	private int msg;
	private String startSendUrl;
	private String endSendUrl;
	private String ipAddress;
	private int downSpeed;
	private int playLastResult;
	private boolean sdcardVilible;
	private int secondPosition;
	private int bandWitch;
	
	
	
	public int getBandWitch() {
		return bandWitch;
	}
	public void setBandWitch(int bandWitch) {
		this.bandWitch = bandWitch;
	}
	public int getSecondPosition() {
		return secondPosition;
	}
	public void setSecondPosition(int secondPosition) {
		this.secondPosition = secondPosition;
	}
	public boolean isSdcardVilible() {
		return sdcardVilible;
	}
	public void setSdcardVilible(boolean sdcardVilible) {
		this.sdcardVilible = sdcardVilible;
	}
	public int getPlayLastResult() {
		return playLastResult;
	}
	public void setPlayLastResult(int playLastResult) {
		this.playLastResult = playLastResult;
	}
	public int getDownSpeed() {
		return downSpeed;
	}
	public void setDownSpeed(int downSpeed) {
		this.downSpeed = downSpeed;
	}
	public String getIpAddress() {
		return ipAddress;
	}
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	public String getStartSendUrl() {
		return startSendUrl;
	}
	public void setStartSendUrl(String startSendUrl) {
		this.startSendUrl = startSendUrl;
	}
	public String getEndSendUrl() {
		return endSendUrl;
	}
	public void setEndSendUrl(String endSendUrl) {
		this.endSendUrl = endSendUrl;
	}
	public int getMsg() {
		return msg;
	}
	public void setMsg(int msg) {
		this.msg = msg;
	}
	public int getPlayerType() {
		return playerType;
	}
	public void setPlayerType(int playerType) {
		this.playerType = playerType;
	}
	/**
	 * Array getters and setters keep the caller's own array reference, so later changes to that
	 * array show through this command.
	 */
	public String[] getUrls() {
		return urls;
	}
	public void setUrls(String[] urls) {
		this.urls = urls;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String[] getmPlayAddrs() {
		return mPlayAddrs;
	}
	public void setmPlayAddrs(String[] mPlayAddrs) {
		this.mPlayAddrs = mPlayAddrs;
	}
	public int getStreamType() {
		return streamType;
	}
	public void setStreamType(int streamType) {
		this.streamType = streamType;
	}
	public String getmPlayAddr() {
		return mPlayAddr;
	}
	public void setmPlayAddr(String mPlayAddr) {
		this.mPlayAddr = mPlayAddr;
	}
	/**
	 * The holder is stored by reference, so the command points at the same surface holder the
	 * caller passed in.
	 */
	public SurfaceHolder getmHolder() {
		return mHolder;
	}
	public void setmHolder(SurfaceHolder mHolder) {
		this.mHolder = mHolder;
	}
	public SmartPlayer.PlayCommandType getPlayCommandType() {
		return playCommandType;
	}
	public void setPlayCommandType(SmartPlayer.PlayCommandType playCommandType) {
		this.playCommandType = playCommandType;
	}
	public int getPos() {
		return pos;
	}
	public void setPos(int pos) {
		this.pos = pos;
	}
	public Rect getRect() {
		return rect;
	}
	public void setRect(Rect rect) {
		this.rect = rect;
	}
	public int getIntBuffer() {
		return intBuffer;
	}
	public void setIntBuffer(int intBuffer) {
		this.intBuffer = intBuffer;
	}
	/**
	 * Gives a command with pos 0, rect null, and every other parameter unset.
	 */
	public PlayCommand(SmartPlayer.PlayCommandType playCommandType){
		this.playCommandType = playCommandType;
	}
	/**
	 * pos is stored exactly as passed, so a negative value stays negative.
	 */
	public PlayCommand(SmartPlayer.PlayCommandType playCommandType,int pos){
		this.playCommandType = playCommandType;
		this.pos = pos;
	}
	public PlayCommand(SmartPlayer.PlayCommandType playCommandType,Rect rect){
		this.playCommandType = playCommandType;
		this.rect = rect;
	}
	public PlayCommand(SmartPlayer.PlayCommandType playCommandType,
			SurfaceHolder mHolder){
		this.playCommandType = playCommandType;
		this.mHolder = mHolder;
	}
	/**
	 * Single-address form; mPlayAddrs stays null, so a consumer reading the array form gets null.
	 */
	public PlayCommand(SmartPlayer.PlayCommandType playCommandType,
			int streamType,String mPlayAddr){
		this.playCommandType = playCommandType;
		this.streamType = streamType;
		this.mPlayAddr = mPlayAddr;
	}
	/**
	 * Array form; mPlayAddr stays null, and a null or empty array is stored as given.
	 */
	public PlayCommand(SmartPlayer.PlayCommandType playCommandType,
			int streamType,String[] mPlayAddrs){
		this.playCommandType = playCommandType;
		this.streamType = streamType;
		this.mPlayAddrs = mPlayAddrs;
	}
}
