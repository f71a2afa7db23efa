/*
 * Shows a campaign message as a card that drops in from the top of the screen, hides itself after
 * a delay, and reports reads, taps and checks. onCreateDialog makes a non-modal, undimmed,
 * transparent window pinned to the top. onViewCreated fills in title, message, colours and an
 * optional downloaded image from the arguments, parks the window above the screen and then calls
 * slideIn. slideIn starts the auto-dismiss timer on the main-thread handler. The timer, the back
 * key and the end of a touch all lead to slideOut, which animates the window away and dismisses
 * it, and onPause and onResume suspend and restart the timer.
 */
package com.belnovex.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;

import com.belnovex.android.interfaces.OnCampaignClickListener;

import org.json.JSONObject;

/**
 * 상단에서 떨어지는 커스텀 알림창.
 */
public class FPPushStylePopup extends DialogFragment {
	public final String tag = getClass().getSimpleName();

	public OnCampaignClickListener campaignListener;
	public View.OnTouchListener touchListener;
	public Handler handler;
	public CardView container;
	/**
	 * Offset between the card's y and the finger's raw y at touch-down, so later moves keep the
	 * card at the same spot under the finger.
	 */
	public float touchStartY;
	/**
	 * Fraction of the card height dragged upward, 0 at or below the start. Compared with 0.3 when
	 * the finger lifts.
	 */
	public float dragProgress;
	public final int animationDuration = 300;
	public final int dismissDuration = 300;
	public final int snapBackDuration = 200;
	/**
	 * The what code of the auto-dismiss message; handleMessage ignores any other code.
	 */
	public final int dismissMessageId = 1000;
	/**
	 * Milliseconds from the end of slideIn to the automatic slideOut.
	 */
	public final long autoDismissDelay = 4000;
	/**
	 * Set in onPause only when an auto-dismiss was pending, so onResume restarts the timer only
	 * for a popup that was still waiting.
	 */
	public boolean autoDismissPaused;

	public FPPushStylePopup() {
		super();

		touchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						// Touch-down cancels the pending auto-dismiss, so the card stays up while
						// held.
						touchStartY = view.getY() - event.getRawY();
						handler.removeCallbacksAndMessages(null);
						break;
					}
					case MotionEvent.ACTION_MOVE: {
						float y = event.getRawY() + touchStartY;
						// Example: for a 200-pixel card starting at y 0, an upward drag of 80
						// gives y -80 and progress 0.4. A downward drag gives y above 0, which is
						// clamped so the window never moves below its resting place.
						dragProgress = Math.abs(y / view.getHeight());
						if (y > 0) {
							dragProgress = 0;
							y = 0;
						}
						// 손가락을 따라 창을 위로 끌어올린다
						getDecorView().animate().y(y).setDuration(0).start();
						break;
					}
					case MotionEvent.ACTION_UP: {
						// 드래그로 30% 이상 접은 상태이면 애니메이션으로 사라져야 한다

						if (Math.abs(dragProgress) > 0.3) {
							// Past 30%, only the timer is cleared and no click is reported;
							// slideOut below carries the window the rest of the way.
							handler.removeCallbacksAndMessages(null);
						} else {
							// 제자리로 되돌리고 클릭으로 처리한다
							getDecorView().animate().y(-FPUtility.getInstance().getStatusBarHeight(getContext())).setDuration(snapBackDuration).start();
							// A short drag or plain tap counts as a click, but the check and
							// onClick happen only when a listener is set. Either way, slideOut
							// follows.
							if (campaignListener != null) {
								checkMessage();
								JSONObject object = FPUtility.getInstance().bundleToJson(getArguments());
								campaignListener.onClick(object);
							}
						}
						// 터치가 끝나면 슬라이드아웃한다.
						slideOut();
						break;
					}
				}
				// Returning false lets the view's own touch handling run after this listener.
				return false;
			}
		};

		// Turns the delayed dismissMessageId into slideOut on the main thread. Clearing all
		// messages first stops any other queued copy from firing later.
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				if (msg.what == dismissMessageId) {
					handler.removeCallbacksAndMessages(null);
					slideOut();
				}
			}
		};
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fp_push_style_layout, container, false);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Drops the pending auto-dismiss while paused; onResume schedules it again.
		autoDismissPaused = handler.hasMessages(dismissMessageId);
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * 디바이스 오리엔테이션에 맞게, 폭을 잘 변경해준다
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Each resume sets the window to the current window width, which also covers rotation; the
		// height wraps the card.
		getDialog().getWindow().setLayout(FPUtility.getInstance().getWindowWidth(getActivity()), ViewGroup.LayoutParams.WRAP_CONTENT);
		if (autoDismissPaused) {
			autoDismissPaused = false;
			// The restarted timer runs the full autoDismissDelay, not the time that was left at
			// the pause.
			handler.sendEmptyMessageDelayed(dismissMessageId, autoDismissDelay);
		}
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// On back-key release the card slides out, and consuming the release keeps the dialog from
		// its default immediate cancel. Key-down is not consumed.
		getDialog().setOnKeyListener((dialog, keyCode, event) -> {
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
				handler.removeCallbacksAndMessages(null);
				slideOut();
				return true;
			}
			return false;
		});

		container = view.findViewById(R.id.container);
		TextView title = view.findViewById(R.id.txtv_title);
		TextView message = view.findViewById(R.id.txtv_message);
		ImageView image = view.findViewById(R.id.imgv_image);

		// Clickable, so the container's own touch handling accepts the gesture and MOVE and UP
		// events keep reaching touchListener.
		container.setClickable(true);
		container.setOnTouchListener(touchListener);
		if (getArguments() != null) {
			// The card is capped at 1080 wide, while onResume sizes the window itself to the full
			// window width.
			int width = FPUtility.getInstance().getWindowWidth(getActivity());
			if (width > 1080) {
				width = 1080;
				FPLogger.e(tag, "Device Width 최대치를 초과하여 강제 " + width + "로 변경 : " + 1080);
			}

			container.getLayoutParams().width = width;
			String fontColor = getArguments().getString("m_fontcolor");
			String backgroundColor = getArguments().getString("m_bgcolor");
			String imgLink = getArguments().getString("m_img_link");
			// Title and message go through unescapeHtml before they are displayed.
			String titleText = FPUtility.initInstance(getContext()).unescapeHtml(getArguments().getString("m_title"));
			String messageText = FPUtility.initInstance(getContext()).unescapeHtml(getArguments().getString("m_msg"));
			title.setText(titleText);
			message.setText(messageText);

			// Colours are applied only when present; Color.parseColor throws
			// IllegalArgumentException for text it cannot parse.
			if (!TextUtils.isEmpty(fontColor)) {
				title.setTextColor(Color.parseColor(fontColor));
				message.setTextColor(Color.parseColor(fontColor));
			}

			if (!TextUtils.isEmpty(backgroundColor)) {
				container.setCardBackgroundColor(Color.parseColor(backgroundColor));
			}

			if (!TextUtils.isEmpty(imgLink)) {
				// The image loads asynchronously. If the load fails, the view is set to GONE so it
				// takes no space in the card.
				BelnoVexManager.getInstance(getContext()).getAttachedImageURL(imgLink, new NetworkUtility.NetworkBitmapListener() {
					@Override
					public void onComplete(String code, String message, Bitmap bitmap) {
						image.setImageBitmap(bitmap);
					}

					@Override
					public void onError(String code, String message) {
						image.setVisibility(View.GONE);
					}
				});
			} else {
				image.setVisibility(View.GONE);
			}

			// 미리 그자리에 .. container를 안보이게 밀어넣는다
			container.post(new Runnable() {
				@Override
				public void run() {
					// Runs after the card has been measured. The window jumps instantly to card
					// height plus status bar height above its resting place, fully out of view,
					// and the end of that zero-length move starts slideIn.
					getDecorView().animate().y(-(container.getHeight() + FPUtility.getInstance().getStatusBarHeight(getContext()))).setDuration(0).setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							super.onAnimationEnd(animation);
							slideIn();
						}
					}).start();
				}
			});

			// The read report and the local record of m_idx happen as soon as the view is filled,
			// before the card has slid in.
			markAsRead();
			FPUtility.getInstance().appendCmEntry(getArguments().getString("m_idx"));
		}
	}

	public final void slideOut() {

		// Moves back to the hidden position used before slideIn, over dismissDuration, and
		// dismisses the dialog when the move ends.
		getDecorView().animate().y(-(container.getHeight() + FPUtility.getInstance().getStatusBarHeight(getContext()))).setDuration(dismissDuration).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				dismiss();
			}
		}).start();
	}

	/**
	 * Valid only while the dialog exists. Every animation here moves the decor view, that is the
	 * whole window, not just the card.
	 */
	public final View getDecorView() {
		return getDialog().getWindow().getDecorView();
	}

	public void setCampaignListener(OnCampaignClickListener campaignListener) {
		this.campaignListener = campaignListener;
	}


	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Not touch-modal: touches outside the card go to the window behind, so the app stays
		// usable while the card is shown.
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); //dim 사용하지 않음.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.getWindow().setGravity(Gravity.TOP);

		return dialog;
	}

	public final void slideIn() {
		getDecorView().animate().y(0).setDuration(animationDuration).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				// The decor view's animator is reused by later animate() calls, so the listener is
				// cleared here. Otherwise the end of each drag move would queue another
				// auto-dismiss.
				getDecorView().animate().setListener(null);
				handler.sendEmptyMessageDelayed(dismissMessageId, autoDismissDelay);
			}
		}).start();
	}

	/**
	 * 알림창을 열었을때 알림창이 실행되었다는 표시
	 */
	public final void markAsRead() {
		if (getArguments() != null) {
			// Runs once per view creation that has arguments; the reply is only logged.
			BelnoVexManager.getInstance(getContext()).readCampaignMessage(getArguments().getString("c_idx"), getArguments().getString("m_idx"), new NetworkUtility.ObjectListener() {
				@Override
				public void onComplete(String code, String message, JSONObject object) {
					FPLogger.i("setReadMsg onComplete", "code : " + code + " | message : " + message);
				}

				@Override
				public void onError(String code, String message) {
					FPLogger.i("setReadMsg onError", "code : " + code + " | message : " + message);
				}
			});
		}
	}

	/**
	 * 확인 처리
	 */
	public final void checkMessage() {
		if (getArguments() != null) {
			// Called after a short drag or tap: records m_idx again and sends the check for c_idx
			// and m_idx. The reply is only logged.
			FPUtility.getInstance().appendCmEntry(getArguments().getString("m_idx"));
			BelnoVexManager.getInstance(getContext()).checkCampaignMessage(getArguments().getString("c_idx"), getArguments().getString("m_idx"), new NetworkUtility.ObjectListener() {
				@Override
				public void onComplete(String code, String message, JSONObject object) {
					FPLogger.i("checkMsg onComplete", "code : " + code + " | message : " + message);
				}

				@Override
				public void onError(String code, String message) {
					FPLogger.i("checkMsg onError", "code : " + code + " | message : " + message);
				}
			});
		}
	}
}
