/*
 * Hosts the game as one full-screen Android activity. onCreate registers the web interface, sets
 * up the window, volume stream, orientation and screen size, then builds the canvas and the two
 * sound helpers and shows the canvas. A static reference lets other game code reach the running
 * activity and its public sound methods. Music is released on pause and restarted through the
 * canvas on resume. Key presses are consumed here: Back opens an exit dialog and the volume keys
 * step the music stream. exitGame ends the whole process, not only the activity.
 */
package com.fenroto.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.tencent.webnet.WebNetInterface;
import com.ty.jl.R;

import dalvik.system.VMRuntime;

public class JL01Activity extends Activity {
	
	public boolean isSound = true;

	// the following local members are used for sound,display....
	DisplayMetrics dm;
	private AudioManager audioManager;
	/**
	 * maxVulume is read once at startup and volumeValue is refreshed before each key step; both
	 * are read as floats and cast back to int when written.
	 */
	private float maxVulume, volumeValue;
	private TelephonyManager telMgr;
	/**
	 * Stays at the default 0 unless onCreate finds the network operator code equal to the one it
	 * checks, in which case it becomes 1.
	 */
	public int smsType;// 代表短信发送模式
	/**
	 * Assigned in onCreate so code without a Context can reach the activity; it always points at
	 * the most recently created instance.
	 */
	public static JL01Activity activity;
	GameCanvas gameCanvas;
	private BgMusic bgMusic;// 背景音乐的类变量
	private EffectSound effectSound;// 效果音乐的类变量
	private final byte SOUND_COUNTS = 3;// 代表音效的数目
	public static final byte SOUND_MISS = 0;
	public static final byte SOUND_CRITICAL = 1;
	public static final byte SOUND_HIT = 2;

	public void onCreate(Bundle savedInstanceState) {
		System.out.println("on create -----------------------------");
		super.onCreate(savedInstanceState);
		activity = this;
		GameCenterEvent webEvent=new GameCenterEvent();
		WebNetInterface.Init(this,webEvent);
		//请注意初始化顺序的关系
		initScreenData(true);//初始化游戏的横竖屏方式
		initGame();//初始化游戏信息
		setContentView(gameCanvas);//设置画布为当前界面
		// 判断这样的短信发送模式
		telMgr = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
		String netOper = "46001";
		// Any other operator code leaves smsType at 0.
		if (telMgr.getNetworkOperator().equals(netOper)) {
			smsType = 1;
		}
  
	}

	private void initGame() {
		if (gameCanvas == null) {
			gameCanvas = new GameCanvas();
		}
		if (bgMusic == null) {
			bgMusic = new BgMusic();
		}
		if (effectSound == null) {
			effectSound = new EffectSound();
		}
	}

	/*
	 * 始终保持屏幕常亮... 若需控制横竖屏幕游戏请修改此处。
	 */
	private void initScreenData(boolean isLandscape) {
		// the next two command ensures that the screen is always ON
		// when the application is running
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		VMRuntime.getRuntime().setTargetHeapUtilization(0.75f);
		if (audioManager == null) {
			audioManager = (AudioManager) this
					.getSystemService(Context.AUDIO_SERVICE);
		}
		// let the volume keys control the music stream
		this.setVolumeControlStream(audioManager.STREAM_MUSIC);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// hide the status bar.....................
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// 设置为横屏显示................
		setRequestedOrientation(isLandscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
				: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// ...............initialize the local members for sound....
		volumeValue = audioManager.getStreamVolume(audioManager.STREAM_MUSIC);
		maxVulume = audioManager.getStreamMaxVolume(audioManager.STREAM_MUSIC);
		// .................initialize the local members for display.....
		if (dm == null) {
			dm = new DisplayMetrics();
		}
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The pixel sizes are stored as shorts in GameCanvas statics for the rest of the game to
		// read.
		GameCanvas.SCREEN_WIDTH = (short) dm.widthPixels;
		GameCanvas.SCREEN_HEIGHT = (short) dm.heightPixels;
		System.out.println("screen_W======" + GameCanvas.SCREEN_WIDTH);
		System.out.println("screen_H======" + GameCanvas.SCREEN_HEIGHT);
	}

	// the back key asks whether to exit the game
	static boolean isBack;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The final return true consumes every key, so Back never finishes the activity by
		// default. Instead the dialog either calls exitGame or clears isBack.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			isBack = !isBack;
			new AlertDialog.Builder(this).setTitle("提示")
					.setMessage("确定退出吗？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									exitGame();
								}
							})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									isBack = false;
								}
							}).show();
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)// when key down volume
		{
					// The current level is read again before each step, so changes made outside
					// the game are not overwritten with a stale value. For example, at level 7 a
					// volume-down press sets 6.
					volumeValue = audioManager.getStreamVolume(audioManager.STREAM_MUSIC);
					addVolume(false);
				}else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)// when key up volume
		{
					volumeValue = audioManager.getStreamVolume(audioManager.STREAM_MUSIC);
					addVolume(true);
				}
				return true;
	}

	/**
	 * Writes one step below or above volumeValue, and FLAG_PLAY_SOUND gives audible feedback.
	 * Callers must refresh volumeValue first.
	 */
	public void addVolume(boolean isUp) {
		if (!isUp) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,(int) volumeValue - 1, AudioManager.FLAG_PLAY_SOUND);
		} else {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,(int) volumeValue + 1, AudioManager.FLAG_PLAY_SOUND);
		}
	}


	/**
	 * Consuming key-up as well keeps the framework from acting on the release of keys that
	 * onKeyDown handled.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		return true;
	}


	// those following four methods are public for caller class

	public void playBgMusic(int resId) {
		bgMusic.play(resId);
	}


	public void stopBgMusic() {
		bgMusic.stop();
	}


	/**
	 * Uses the maximum read once in initScreenData.
	 */
	public void setMaxVolume() {
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
				(int) maxVulume, AudioManager.FLAG_PLAY_SOUND);
	}

	public void setMinVolume() {
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0,
				AudioManager.FLAG_PLAY_SOUND);
	}


	public void releaseBgMusic() {
		bgMusic.release();
	}

	// those following methods are used for effective sound

	public void palyEffSound(int soundId, int loopCounts) {
		effectSound.play(soundId, loopCounts);
	}


	public void releaseEffSound() {
		effectSound.release();
	}

	// .....this function is used to exit the game
	public void exitGame() {
		// The music player is released before finish, and then the process is killed, so nothing
		// keeps running after the dialog is confirmed.
		bgMusic.release();
		finish();
		gameCanvas=null;
		bgMusic=null;
		effectSound=null;
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}

	private void pauseGame() {
		bgMusic.onPause();
	}

	private void resumeGame() {
		bgMusic.onResume();
	}


	/**
	 * BgMusic.onPause releases the player, which is why onResume must ask the canvas to start
	 * music again.
	 */
	protected void onPause() {
		super.onPause();
		pauseGame();
	}


	/**
	 * Landscape is forced again on every resume, and the web interface is told the current
	 * activity before super.onResume.
	 */
	protected void onResume() {
		// keep the screen in landscape orientation
		if (this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		WebNetInterface.SetCurActivity(this);
		super.onResume();
		resumeGame();
	}


	protected void onStop() {
		super.onStop();
	}


	protected void onStart() {
		super.onStart();
	}

	protected void onDestroy() {
		// Only the effect players are released here; the background player was already released by
		// onPause.
		if (effectSound != null) {
			effectSound.release();
		}
		WebNetInterface.Destroy();
		super.onDestroy();
	}
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		System.out
				.println("onRestoreInstanceState------------------------");
		super.onRestoreInstanceState(savedInstanceState);
	}


	protected void onSaveInstanceState(Bundle outState) {
		System.out.println("onSaveInstanceState------------------------");
		super.onSaveInstanceState(outState);
	}

	// the following is the inner class for background music
	private class BgMusic {
		/**
		 * Created on demand for one resource and released on stop, so null means no music is
		 * loaded.
		 */
		private MediaPlayer player;
		public boolean m_bgMusicOn = true;
		private int curPlayMusicResId;// 当前播放的音乐资源ID

		/**
		 * With resource A looping, play(A) returns at once. play(B) stops and releases A's player,
		 * creates a looping player for B and records B as current. Nothing happens while
		 * m_bgMusicOn is false.
		 */
		public void play(int resId) {
			if (m_bgMusicOn) {
				if (resId == curPlayMusicResId) {
					if (player != null && player.isPlaying()) {
						return;
					}
				} else {
					if (player != null && player.isPlaying()) {
						stop();
					}
				}
				if (player == null) {
					player = MediaPlayer.create(JL01Activity.this, resId);
					player.setLooping(true);// 设置循环播放
				} else {
					player.seekTo(0);
				}
				player.start();// start playing..........
				curPlayMusicResId = resId;
			}
		}

		/**
		 * Releasing rather than pausing means every later play builds a new player.
		 */
		public void stop() {
			if (player != null) {
				if (player.isPlaying()) {
					player.stop();
				}
				player.release();
			}
			player = null;
		}
		public void onPause() {
			stop();
		}

		public void onResume() {
			gameCanvas.playMusic();
		}

		public void release() {
			stop();
		}
	}

	// the following is the inner class for effect sound
	private class EffectSound {
		/**
		 * Indexed by SOUND_MISS, SOUND_CRITICAL and SOUND_HIT, with one preloaded player per
		 * effect.
		 */
		MediaPlayer[] players;
		public boolean m_effSoundOn = true;
		public EffectSound() {
			init();
		}
		public void init() {
			loadAll();
		}
		private void loadAll() {//加载音效数
			players = new MediaPlayer[SOUND_COUNTS];
			players[SOUND_MISS] = MediaPlayer.create(JL01Activity.this,
					R.raw.miss);
			players[SOUND_CRITICAL] = MediaPlayer.create(JL01Activity.this,
					R.raw.critical);
			players[SOUND_HIT] = MediaPlayer.create(JL01Activity.this,
					R.raw.hit);
		}
		/**
		 * A request for an effect that is still playing is dropped, not restarted. soundId must be
		 * 0 to 2, or the array access throws.
		 */
		public void play(int soundId, int loopCounts) {
			if (m_effSoundOn) {
				if (players[soundId] != null) {
					if (!players[soundId].isPlaying()) {
						players[soundId].start();
					}
				}
			}
		}
		/**
		 * The slots are left null, so a later play finds no player and does nothing.
		 */
		public void release() {
			for (int i = 0; i < SOUND_COUNTS; i++) {
				players[i].release();// release all
				players[i] = null;// clear the object
			}
		}
	}

}
