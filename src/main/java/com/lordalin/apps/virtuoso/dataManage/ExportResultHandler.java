/*
 * Reports the end of an export on screen: handleMessage hides the activity's progress dialog, then
 * shows a toast chosen from msg.arg1. The kind fixed at construction decides how arg1 is read, and
 * TestResultsFragment passes 0 for its report export.
 */
package com.lordalin.apps.virtuoso.dataManage;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.lordalin.apps.virtuoso.R;

final class ExportResultHandler extends Handler {

    /**
     * With kind 0, an arg1 of 1 means success and any other value an error; with any other kind, 2
     * means success, 1 means an error with no data, and all other values a plain error.
     */
    public final int kind;
    final DataManageActivity activity;

    public ExportResultHandler( DataManageActivity inActivity, int kind ) {
        this.kind = kind;
        this.activity = inActivity;
    }

    @Override
    public final void handleMessage(Message msg) {

        int result;
        String msgStr;
        Toast toast;

        switch (kind){

            case 0:
                super.handleMessage(msg);

                result = msg.arg1;
                DataManageActivity.hideProgressDialog( activity );

                if( result == 1 )
                    msgStr = activity.getResources().getString(R.string.exportSuccessMsg1 );
                else
                    msgStr = activity.getResources().getString(R.string.exportError );

                // Success gets a short toast and failure a long one, so the error stays on screen
                // longer.
                Toast.makeText( activity, msgStr, ( result == 1 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG ) ).show();

                break;

            default:

                super.handleMessage(msg);

                result = msg.arg1;
                DataManageActivity.hideProgressDialog( activity );

                if( result == 2 )
                    toast = Toast.makeText( activity, activity.getResources().getString( R.string.exportSuccessMsg1 ), Toast.LENGTH_SHORT );
                else if( result == 1 ) {
                    // For result 1 two toasts are shown: a short generic error now, then the long
                    // no-data message shown below.
                    Toast.makeText(activity, activity.getResources().getString( R.string.exportError ), Toast.LENGTH_SHORT).show();
                    toast = Toast.makeText(activity, activity.getResources().getString(R.string.exportErrorNoData), Toast.LENGTH_LONG);
                }else
                    toast = Toast.makeText( activity, activity.getResources().getString( R.string.exportError ), Toast.LENGTH_LONG );

                toast.show();

                break;
        }

    }

}
