/*
 * Shows a bottom-anchored dialog announcing an achievement: it first displays a fixed label, then
 * after 1200 ms swaps it for the stored title and text, beside an icon with the point value drawn
 * on it. The constructor stores the Lobby and the texts, and point() sets the number that
 * generateIcon paints, so it has to be called before initDialog. Every way the dialog closes
 * (tapping its layout, cancelling or dismissing) calls concurrentAchievement(false) on the Lobby's
 * base.
 */
package net.melrilor.scrabblet;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class Achievement
{
	private Lobby base = null;

	private int achievementId = 0;
	private String achievementTitle = "";
	private String achievementText = "";

	private ImageView image;

	private TextView label;
	private TextView title;
	private TextView text;

	/**
	 * Number painted on the icon; stays 0 unless point() is called before initDialog.
	 */
	private int point = 0;

	public Achievement(Lobby base, int achievementId, String achievementTitle, String achievementText)
	{
		this.base = base;
		this.achievementId = achievementId;
		this.achievementTitle = achievementTitle;
		this.achievementText = achievementText;
	}


	public void point(int point) { this.point = point; }

	public void initDialog()
	{
		final Dialog dialog = new Dialog(base);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_achievement);
		// A fully transparent ColorDrawable replaces the window background, so only the layout's
		// own drawing shows.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

		image = (ImageView) dialog.findViewById(R.id.achievement_image);
		label = (TextView) dialog.findViewById(R.id.achievement_label);
		title = (TextView) dialog.findViewById(R.id.achievement_title);
		text = (TextView) dialog.findViewById(R.id.achievement_text);

		// Title and text are only filled by the timer task, so for the first 1200 ms this label
		// carries the visible content.
		label.setText("Nouvel Accomplissement");

		/* After a short delay, replace the label with the achievement title and text */
		final Timer tm = new Timer();
		// TimerTask runs on a background thread, so the views are changed only inside
		// runOnUiThread. The swap happens 1200 ms after scheduling, and the thread ends with it.
		tm.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				tm.cancel();
				base.runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						label.setVisibility(TextView.GONE);
						text.setText(achievementText);
						title.setText(achievementTitle);
					}
				});
			}
		}, 1200);

		Bitmap achievementIcon = generateIcon();
		image.setImageBitmap(achievementIcon);

		dialog.show();


		dialog.findViewById(R.id.achievement_layout).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
				// Dismissing here also fires the dismiss listener below, so
				// concurrentAchievement(false) runs twice on this path.
				base.getBase().concurrentAchievement(false);
			}
		});

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				base.getBase().concurrentAchievement(false);
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				base.getBase().concurrentAchievement(false);
			}
		});


		Window window = dialog.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();

		wlp.dimAmount = 0.7f;
		wlp.gravity = Gravity.BOTTOM;
		// With FLAG_DIM_BEHIND cleared the window behind is not dimmed; dimAmount only applies
		// while that flag is set.
		wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		window.setAttributes(wlp);
	}

	private Bitmap generateIcon()
	{
		/* Make the image for ImageView */
		int size = Scrabblet.dp2px(base.getResources(), 60);
		// The icon is decoded, then scaled to a square 60 dp side in pixels, which also sets the
		// canvas size the digits are placed in.
		Bitmap bitmap = BitmapFactory.decodeResource(base.getResources(), R.drawable.icon_achievement);
		bitmap = Scrabblet.getResizedBitmap(bitmap, size, size);


		/* Draw the points on the icon */
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0xAA000000);
		// Text height is a fifth of the icon side, so a 120 px icon gives 24 px text; the integer
		// division already drops any fraction before floor.
		paint.setTextSize((int) Math.floor(size/5));
		paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

		String strPoint = String.valueOf(point);
		Rect bounds = new Rect();
		paint.getTextBounds(strPoint, 0, strPoint.length(), bounds);

		int x = 0;
		// x roughly centres the digits, shifting a little more for several digits; with size 120
		// and a one-digit bound width of 14, x = (120 - 7 - 14) / 2 = 49.
		if(strPoint.length() == 1)
			x = (size - 7 - bounds.width())/2;
		else
			x = (size - 8 - bounds.width())/2;

		// y is the text baseline, so adding the bound height moves it down; size 120 and height 17
		// give y = (120 + 15 + 17) / 2 = 76.
		int y = (size + 15 + bounds.height())/2;
		canvas.drawText(strPoint, x, y, paint);

		return bitmap;
	}
}
