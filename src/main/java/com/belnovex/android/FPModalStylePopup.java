/*
 * Shows a campaign image in a full-width bottom sheet, scales the image to fit the screen, and
 * reports how the user closed the sheet. Before the fragment is shown, the caller supplies the
 * bitmap with setImage and the campaign data as the fragment's arguments. onCreateDialog arranges
 * for setupBottomSheet to run when the dialog appears. onViewCreated wires the buttons, picks one
 * of two containers from the vmode argument, scales the image and reports the message as read.
 * Button taps and sheet dismissals both end in campaign listener callbacks and dismiss().
 */
package com.belnovex.android;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belnovex.android.interfaces.OnCampaignClickListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import org.json.JSONObject;

public class FPModalStylePopup extends BottomSheetDialogFragment implements View.OnClickListener {
	public final String tag = getClass().getSimpleName();
	/**
	 * Both containers are looked up on each view creation. Only the one chosen by isBottomMode is
	 * made visible, but both get their width matched to the scaled image.
	 */
	public View relativeContainer;
	public View linearContainer;
	/**
	 * Must be set through setImage before the view is created. The scaling steps replace it with a
	 * resized copy, so once shown it holds the bitmap actually displayed.
	 */
	public Bitmap image;
	public OnCampaignClickListener campaignListener;
	public ImageView imageView;

	/**
	 * Runs on any dismissal of the dialog, including a swipe down, so the listener hears onClose
	 * even when no button was pressed. The arguments are converted to JSON again each time.
	 */
	private void handleDismiss(DialogInterface d) {
		JSONObject object = FPUtility.getInstance().bundleToJson(getArguments());
		if (campaignListener != null) {
			campaignListener.onClose(object);
		}
		dismiss();
	}

	/**
	 * Runs from the show listener, once the dialog's content and its sheet view exist. A
	 * transparent sheet background means only the inflated layout is drawn. Opening expanded with
	 * skipCollapsed set means a downward drag hides the sheet instead of stopping at a peek
	 * height. The dismiss listener set here routes that hide to handleDismiss.
	 */
	private void setupBottomSheet(DialogInterface dialog) {
		BottomSheetDialog dia = (BottomSheetDialog) dialog;
		View bottomSheet = dia.findViewById(com.google.android.material.R.id.design_bottom_sheet);
		bottomSheet.setBackgroundResource(android.R.color.transparent);
		BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
		behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
		behavior.setSkipCollapsed(true);
		behavior.setHideable(true);
		dia.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				handleDismiss(dialog);
			}
		});
	}

	/**
	 * Posted from onViewCreated so the container already has its measured height. Called before
	 * layout, getHeight would return 0 and the image would take the full window height.
	 */
	private void fitToRelativeHeight() {
		resizeImage(relativeContainer.getHeight());
	}

	private void fitToLinearHeight() {
		resizeImage(linearContainer.getHeight());
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fp_modal_style_layout, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Recreated after rotation or process restore, the popup has lost its image: it closes.
		if (image == null) {
			dismissAllowingStateLoss();
			return;
		}
		View txtvTodayClose = view.findViewById(R.id.txtv_today_close);
		View imgvClose = view.findViewById(R.id.imgv_close);
		View btnTodayClose = view.findViewById(R.id.btn_today_close);
		View btnClose = view.findViewById(R.id.btn_close);
		relativeContainer = view.findViewById(R.id.rl_container);
		linearContainer = view.findViewById(R.id.ll_container);

		imageView = view.findViewById(R.id.imgv_image);
		txtvTodayClose.setOnClickListener(this);
		imgvClose.setOnClickListener(this);
		btnTodayClose.setOnClickListener(this);
		btnClose.setOnClickListener(this);
		imageView.setOnClickListener(this);
		// Outline clipping is only set up from API 21, so on older devices the image keeps square
		// corners.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			imageView.setOutlineProvider(new ViewOutlineProvider() {
				@Override
				public void getOutline(View view, Outline outline) {
					int corners = (int) getContext().getResources().getDimension(R.dimen.fp_24dp); // Change this value to set corner radius
					// The rounded rectangle extends one radius below the view's bottom edge, so
					// its lower corners fall outside the view and only the top two corners are
					// clipped round.
					outline.setRoundRect(0, 0, view.getWidth(),  view.getHeight()+corners, corners);
				}
			});
			imageView.setClipToOutline(true);
		}
		// Without arguments, no container is shown, no size is set and nothing is reported as
		// read.
		if (getArguments() != null) {
			(isBottomMode() ? relativeContainer : linearContainer).setVisibility(View.VISIBLE);
			// Portrait fits the image to the window width. Any other orientation posts
			// fitToRelativeHeight or fitToLinearHeight to the visible container, so the fit runs
			// after layout.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				// Example: a window width of 1440 is capped to 1080. A 720x1200 bitmap then gets
				// ratio 1.5 and becomes 1080x1800, so the view is 1080 wide and 1080*1800/1080 =
				// 1800 high.
				int width = FPUtility.getInstance().getWindowWidth(getActivity());
				if (width > 1080) {
					width = 1080;
					FPLogger.e(tag, "Device Width 최대치를 초과하여 강제 " + width + "로 변경 : " + 1080);
				}

				if (width != image.getWidth()) {
					float ratio = (float) width / (float) image.getWidth();
					image = Bitmap.createScaledBitmap(image, (int) (image.getWidth() * ratio), (int) (image.getHeight() * ratio), true);
				}

				// After scaling, the image width equals width (give or take truncation), so this
				// comes back to the bitmap height. Multiplying before dividing keeps the integer
				// result precise.
				int height = (width * image.getHeight() / image.getWidth());
				imageView.getLayoutParams().width = image.getWidth();
				imageView.getLayoutParams().height = height;
				relativeContainer.getLayoutParams().width = image.getWidth();
				linearContainer.getLayoutParams().width = image.getWidth();
				imageView.setImageBitmap(image);
			} else {
				//가로모드
				//화면의 높이에 딱 맞게
				(isBottomMode() ? relativeContainer : linearContainer).post(isBottomMode() ? (() -> fitToRelativeHeight()) : (() -> fitToLinearHeight()));
			}

			// Reported on every view creation that has arguments, in either orientation. The
			// server reply is only logged.
			markAsRead();
		}
	}

	@Override
	public void onClick(View v) {
		// The same JSON built from the arguments goes to whichever listener callback fits the
		// tapped view.
		JSONObject object = FPUtility.getInstance().bundleToJson(getArguments());
		int id = v.getId();

		// 오늘 하루동안 안보기
		if (id == R.id.txtv_today_close || id == R.id.btn_today_close) {
			// Both "today" controls record m_idx through appendCmEntry before the listener hears
			// onNotToday.
			FPUtility.getInstance().appendCmEntry(getArguments().getString("m_idx"));
			if (campaignListener != null) {
				campaignListener.onNotToday(object);
			}
		} else if (id == R.id.btn_close || id == R.id.imgv_close) {
			if (campaignListener != null) {
				campaignListener.onClose(object);
			}
		} else if (id == R.id.imgv_image) {
			// A tap on the image records m_idx, sends the check through checkMessage, then calls
			// onClick.
			FPUtility.getInstance().appendCmEntry(getArguments().getString("m_idx"));
			checkMessage();
			if (campaignListener != null) {
				campaignListener.onClick(object);
			}
		}
		// Every tap ends here, including one on a view with none of these ids. The dismiss in turn
		// reaches handleDismiss through the listener installed in setupBottomSheet.
		dismiss();
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface inter) {
				setupBottomSheet(inter);
			}
		});
		return dialog;
	}

	public void setCampaignListener(OnCampaignClickListener campaignListener) {
		this.campaignListener = campaignListener;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

	public final void resizeImage(int extraHeight) {
		// The image is scaled so its height equals the window height minus the container height.
		// Example: window 1080 and container 200 give 880. A 1000x1600 bitmap gets ratio 0.55 and
		// becomes 550x880, so the view is 880*550/880 = 550 wide and 880 high.
		int height = FPUtility.getInstance().getWindowHeight(getActivity()) - extraHeight;
		if (height != image.getHeight()) {
			float ratio = (float) height / (float) image.getHeight();
			image = Bitmap.createScaledBitmap(image, (int) (image.getWidth() * ratio), (int) (image.getHeight() * ratio), true);
		}

		int width = (height * image.getWidth() / image.getHeight());
		imageView.getLayoutParams().width = width;
		imageView.getLayoutParams().height = image.getHeight();
		relativeContainer.getLayoutParams().width = image.getWidth();
		linearContainer.getLayoutParams().width = image.getWidth();
		imageView.setImageBitmap(image);
	}

	/**
	 * True only when the vmode argument equals "ba" ignoring case; a missing vmode gives false.
	 * Needs arguments to be set.
	 */
	public final boolean isBottomMode() {
		if ("ba".equalsIgnoreCase(getArguments().getString("vmode"))) {
			return true;
		}
		return false;
	}

	/**
	 * 모달 형태로 출력되었음을 설정한다
	 */
	public final void markAsRead() {
		if (getArguments() != null) {

			// Sends c_idx and m_idx to readCampaignMessage. Both outcomes are only logged, so a
			// failed report is neither retried nor shown to the user.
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
			// Records m_idx locally first, then sends the check for c_idx and m_idx. The reply is
			// only logged.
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
