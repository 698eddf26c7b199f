package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lordalin.apps.virtuoso.R;

public class YesNoDialogFragment extends DialogFragment {
	
	int tag;

	@Override
	public final Dialog R0() {
		
		Bundle args = p();
		String title = args.getString("title");
		String text = args.getString("text");
		// Kept for ConfirmClickListener to pass to onConfirm. It is 0 if the tag key is absent.
		tag = args.getInt("tag");
		String yesButton = o().getString(R.string.yes);
		// A yesButton or noButton key replaces the default label, even when its value is null.
		if (args.keySet().contains("yesButton")) yesButton = args.getString("yesButton");
		String noButton = o().getString(R.string.no);
		if (args.keySet().contains("noButton")) noButton = args.getString("noButton");

		@SuppressWarnings("deprecation")
		AlertDialog.Builder builder = new AlertDialog.Builder(o());
		builder.o(title);
		builder.f(text);
		
		DialogInterface.OnClickListener positiveClickListener = new ConfirmClickListener(this, 0);
		builder.k(yesButton, positiveClickListener);
		DialogInterface.OnClickListener negaiveClickListener = new ConfirmClickListener(this, 1);
		builder.h(noButton, negaiveClickListener);
				
		AlertDialog d = builder.a();
		
		return d;
	}

}
