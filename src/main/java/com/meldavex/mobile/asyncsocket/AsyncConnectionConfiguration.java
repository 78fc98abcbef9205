package com.meldavex.mobile.asyncsocket;

/**
 * Host, port, login and reconnection settings for one connection; host and port are fixed at
 * construction.
 */
public class AsyncConnectionConfiguration {

	public static final String TAG = "AsyncConnectionConfiguration";
	
	/**
	 * Reconnection is on unless turned off explicitly.
	 */
	private boolean mReconnectionAllowed = true;
	
	// 用户名
	private String mUserName;

	// 密码
	private String mPassword;
	
	// 服务器地址
	private String mHost;
	
	// 端口号
	private int mPort;
	
	
	/**
	 * Constructor
	 * @param host
	 * @param port
	 */
	public AsyncConnectionConfiguration(String host, int port){
		this.mHost = host;
		this.mPort = port;
	}
	

	/**
	 * 获得服务器地址
	 * 
	 * @return
	 */
	public String getHost() {
		return mHost;
	}
	
	
	/**
	 * 获得端口
	 * 
	 * @return
	 */
	public int getPort() {
		return mPort;
	}
	
	
	public boolean isReconnectionAllowed() {
		return mReconnectionAllowed;
	}
	
	
	/**
     * Sets if the underlying connection will be reconnected if the connection
     * is unexpectedly closed. The default value is true.
     * 
     * @param isAllowed
     * 			true,开启重新连接机制。反之，false
     */
    public void setReconnectionAllowed(boolean isAllowed) {
        this.mReconnectionAllowed = isAllowed;
    }
	

	/**
     * Returns the username to use when trying to reconnect to the server.
     * 返回用户名以尝试重新连接服务器
     * 
     * @return the username.
     */
    public String getUserName() {
        return mUserName;
    }

    /**
     * Returns the password to use when trying to reconnect to the server.
     * 返回密码以尝试重新连接服务器
     * 
     * @return the password.
     */
    public String getPassword() {
        return mPassword;
    }
	
    /**
     * Sets the username and password to use when trying to reconnect to the server.
     * 设置用户名和密码以尝试重新连接服务器
     * 
     * @param username
     * 			用户名
     * @param password
     * 			密码
     */
    public void setLoginInfo(String username, String password) {
        this.mUserName = username;
        this.mPassword = password;
    }
	
}
