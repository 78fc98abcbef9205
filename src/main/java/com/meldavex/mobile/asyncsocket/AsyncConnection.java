package com.meldavex.mobile.asyncsocket;

import android.content.Context;
import android.util.Log;

import com.meldavex.mobile.asyncsocket.packet.AsyncPacket;
import com.meldavex.mobile.asyncsocket.packet.AsyncPacketCollector;
import com.meldavex.mobile.asyncsocket.packet.AsyncPacketFilter;
import com.meldavex.mobile.asyncsocket.packet.AsyncPacketListener;
import com.meldavex.mobile.asyncsocket.ping.AsyncPingManager;

import java.io.IOException;
import java.net.SocketException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import naga.NIOService;
import naga.NIOSocket;
import naga.SocketObserver;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

/**
 * Owns one NIO socket and its reader, writer, ping and reconnection helpers, and fans socket
 * events out to connection listeners.
 */
public class AsyncConnection {

	public static final String TAG = AsyncConnection.class.getName();

	private static AsyncConnection mDefaultInstance;

	protected NIOSocket mSocket;
	protected NIOService mService;
	
	//配置
	private AsyncConnectionConfiguration mConfiguration;
	
	// 连接状态
	private boolean mConnected = false;

	// 授权状态
	private boolean mAuthenticated = true;

	// 连接监听器
	private final Collection<AsyncConnectionListener> mConnectionListeners = new CopyOnWriteArrayList<AsyncConnectionListener>();

	// 数据包监听器
	private final Map<AsyncPacketListener, AsyncPacketFilter> mPacketListeners = new HashMap<AsyncPacketListener, AsyncPacketFilter>();

	// 数据包收集器
	private final Collection<AsyncPacketCollector> mCollectors = new ConcurrentLinkedQueue<AsyncPacketCollector>();
	

	// 数据包读取
	private AsyncJSONPacketReader mPacketReader;

	// 数据包发送
	private AsyncPacketWriter mPacketWriter;
	
	// 心跳检测管理
	private AsyncPingManager mAsyncPingManager;
	
	// 重新连接管理
	private AsyncReconnectionManager mAsyncReconnectionManager;
	
	private Context mContext;
	
	private volatile boolean mDone;
	
	
	/**
     * SocketObserver
     */
    private SocketObserver mSocketObserver = new SocketObserver() {

        @Override
        public void packetSent(NIOSocket socket, Object tag) {
        	Log.v(TAG, "packet sent"); 
        }

        @Override
        public void packetReceived(NIOSocket socket, byte[] packet) {
        	Log.v(TAG, "packet receive");
        }

        @Override
        public void connectionOpened(NIOSocket socket) {
        	Log.v(TAG, "connection opened");
        	
        	// Set before notifying so listeners that send a packet from connectionOpened pass the
        	// isConnected check.
        	mConnected = true;
        	// Notify connection listeners of the connection.
    		for (AsyncConnectionListener listener : getConnectionListeners()) {
    			listener.connectionOpened();
    		}
			
        }

        @Override
        public void connectionBroken(NIOSocket socket, Exception exception) {
        	
        	Log.v(TAG, "connection broken");
        	
        	mConnected = false;
        	// Notify connection listeners of the error.
    		for (AsyncConnectionListener listener : getConnectionListeners()) {
    			listener.connectionBroken(exception);
    		}
        }
    };
	
	
	/**
	 * If NIOService cannot be created, mService stays null and connect() silently does nothing.
	 */
	public AsyncConnection(Context context) {
		
		mContext = context;
		
		try {
			this.mService = new NIOService();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		//订阅EventBus
		EventBus.getDefault().register(this);
		
	}
	
	
	/**
	 * 获得 AsyncConnection 实例
	 * 
	 * @param context
	 * @return
	 */
	public synchronized static AsyncConnection getDefaultInstance(Context context){
		// Only the first caller's context is kept; later contexts are ignored until
		// clearPacketListener drops the instance.
		if (mDefaultInstance == null) {
			mDefaultInstance = new AsyncConnection(context);
		}
		return mDefaultInstance;
	}
	
	
	/**
	 * 设置 socket 配置
	 * 
	 * @param configuration
	 */
	public void setConnectionConfiguration(AsyncConnectionConfiguration configuration) {
		this.mConfiguration = configuration;
	}
	

	/**
	 * 获得 socket 配置
	 * 
	 * @return
	 */
	public AsyncConnectionConfiguration getConnectionConfiguration() {
		return this.mConfiguration;
	}
	
	
	/**
	 * 连接函数
	 *
	 */
	public void connect(){
		
		// Connecting and the select loop run on their own thread because selectBlocking blocks for
		// the life of the connection.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				if (mService != null) {
					
					try {
						// Requires setConnectionConfiguration to have been called first; a null
						// configuration fails here with an unchecked exception.
						mSocket = mService.openSocket(mConfiguration.getHost(), mConfiguration.getPort());
						
						mSocket.socket().setSoTimeout(AsyncConfiguration.getSocketReadTimeout());
						
						// The helpers are built once and reused on reconnect, so listeners and
						// collectors registered on them survive; later connects only re-initialise
						// reader and writer.
						boolean isFirstInitialization = (mPacketReader == null || mPacketWriter == null);
						if (isFirstInitialization) {
							//数据包读取器
							mPacketReader = new AsyncJSONPacketReader(AsyncConnection.this);
							//数据包发送器
							mPacketWriter =  new AsyncPacketWriter(AsyncConnection.this);
							//心跳管理
							mAsyncPingManager = new AsyncPingManager(AsyncConnection.this);
							//重新连接管理
							mAsyncReconnectionManager = new AsyncReconnectionManager(AsyncConnection.this);
							
						} else {
							mPacketReader.init();
							mPacketWriter.init();
						}
						
						//初始化：数据包读取和发送
						mSocket.setPacketReader(mPacketReader);
						// Reader and writer must be attached before listen so no incoming bytes
						// arrive without a reader.
						mSocket.setPacketWriter(mPacketWriter);
						
						mSocket.listen(mSocketObserver);
						
						mDone = true;
						
						// Loops until this connect's socket is closed (shutdown, a break, or the
						// reconnection closing it), so each connect leaves one thread at most.
						NIOSocket socket = mSocket;
						while (mDone && socket.isOpen()) {
							mService.selectBlocking();
						}
						
					} catch (IOException e) {
						e.printStackTrace();
						// Tell the listeners that the connect failed, as for a break.
						mSocketObserver.connectionBroken(mSocket, e);
					}
					
				}
				
			}
		}).start();
		
		
	}
	
	/**
	 * 获取服务上下文
	 * 
	 * @return
	 */
	public Context getContext() {
		return mContext;
	}
	
	
	/**
	 * 获得socket连接状态
	 * 
	 * @return
	 */
	public boolean isConnected() {
		return mConnected;
	}
	
	
	public boolean isAuthenticated() {
		return mAuthenticated;
	}
	
	
	public void setAuthenticated(boolean authenticated) {
		this.mAuthenticated = authenticated;
	}
	
	
	protected boolean isReconnectionAllowed() {
		return mConfiguration.isReconnectionAllowed();
	}
	
	
	/**
	 * Order matters: the null packet wakes the writer's blocking queue before it is shut down, and
	 * the short sleep gives both sides time to stop before the socket closes.
	 */
	public void shutdown() {
		if (this.mPacketWriter != null)
			this.mPacketWriter.sendPacket(null);//强制打断阻塞的队列
		
		this.mAuthenticated = false;
		
		if (this.mPacketReader != null)
			this.mPacketReader.shutdown();
		
		if (this.mPacketWriter != null)
			this.mPacketWriter.shutdown();
		
		try {
			Thread.sleep(150);
		} catch (Exception e) {
		}

		// Assumes connect() has opened a socket; calling shutdown before that fails with a
		// NullPointerException.
		this.mSocket.close();
		
		this.mConnected = false;
		this.mAuthenticated = false;
	}
	
	
	public void disconnect(){
		// Does nothing unless a connection was set up and is currently open.
		if (mPacketReader != null && mPacketWriter != null && isConnected()){
			//回收资源
			shutdown();
			mPacketReader.cleanup();
			mPacketWriter.cleanup();
		}
	}
	

	public boolean sendPacket(AsyncPacket packet) {
		// Returns false without queueing when disconnected or the packet is null.
		return isConnected() && packet != null ? (mPacketWriter.sendPacket(packet)) : (false);
	}
	
	
	/**
     * Adds a connection listener to this connection that will be notified when
     * the connection opens or breaks.
     */
    public void addConnectionListener(AsyncConnectionListener connectionListener) {
        if (connectionListener == null) {
            return;
        }
        // Duplicates are ignored, so a listener is notified once per event.
        if (!mConnectionListeners.contains(connectionListener)) {
            mConnectionListeners.add(connectionListener);
        }
    }

    /**
     * Removes a connection listener from this connection.
     */
    public void removeConnectionListener(AsyncConnectionListener connectionListener) {
        mConnectionListeners.remove(connectionListener);
    }

    /**
     * Returns the collection of the currently registered connection
     * listeners.
     */
    public Collection<AsyncConnectionListener> getConnectionListeners() {
        return mConnectionListeners;
    }


    /**
     * Adds a packet listener to the specified connection. A packet filter
     * determines which packets will be delivered to the listener.
     */
    public void addPacketListener(AsyncPacketListener packetListener, AsyncPacketFilter packetFilter) {
        if (packetListener == null) {
            return;
        }
        // Re-adding a listener replaces its filter; the filter must not be null, since delivery
        // calls accept on it.
        mPacketListeners.put(packetListener, packetFilter);
    }

    /**
     * Clears all packet listeners and collectors and drops the default instance.
     */
    public void clearPacketListener() {
        mPacketListeners.clear();
        // Also drops the shared instance, so the next getDefaultInstance builds a new connection;
        // the dropped one no longer hears the bus's "reconnect".
        mDefaultInstance = null;
        EventBus.getDefault().unregister(this);
        mCollectors.clear();
    }



    /**
     * Removes a packet listener from the specified connection.
     */
    public void removePacketListener(AsyncPacketListener packetListener) {
        mPacketListeners.remove(packetListener);
    }


    /**
     * Returns the map of the currently registered packet listeners. The map
     * includes the <tt>PacketListener</tt> along with the <tt>PacketFilter</tt>
     * that will be used to filter packets.
     */
    public Map<AsyncPacketListener, AsyncPacketFilter> getPacketListeners() {
        return mPacketListeners;
    }

    /**
     * Creates a packet collector to collect packets on the specified connection that match the specified
     * filter.
     *
     * @param packetFilter determines which packets will be accumulated by the collector.
     * @return a new collector.
     */
    public AsyncPacketCollector createPacketCollector(AsyncPacketFilter packetFilter) {
    	AsyncPacketCollector packetCollector = new AsyncPacketCollector(this,packetFilter);
        mCollectors.add(packetCollector);
        return packetCollector;
    }

    /**
     * Removes a packet collector.
     *
     * @param packetCollector
     */
    public void removePacketCollector(AsyncPacketCollector packetCollector) {
        mCollectors.remove(packetCollector);
    }

    /**
     * Returns the collection of the currently active packet collectors.
     */
    public Collection<AsyncPacketCollector> getPacketCollectors() {
        return mCollectors;
    }
	
	
	/**
	 * 心跳
	 */
	public void ping() {
		//向服务器发送心跳
		mAsyncPingManager.pingMyServer();
	}

	
	/**
	 * Event bus handler for the "reconnect" tag: marks the link down and reports a synthetic
	 * SocketException so listeners can react as to a real break.
	 */
	@Subcriber(tag = "reconnect")
	private void onReconnect(String message) {
		this.mConnected = false;
		
    	// Notify connection listeners of the error.
		for (AsyncConnectionListener listener : getConnectionListeners()) {
			listener.connectionBroken(new SocketException());
		}
	}

}
