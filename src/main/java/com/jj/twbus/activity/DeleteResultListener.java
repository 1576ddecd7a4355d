/*
 * Receives status updates for a cancellation run through CloudManager and updates
 * RecordViewActivityV2 the same way CancelResultListener does. It differs only in the failure
 * statuses it handles: it includes CloudManagerStatusOverTimeCanNotCancel and leaves out the
 * session, captcha, format, data and cancel-error statuses. Any status not named in the switch
 * only updates the activity's stored message.
 */
package com.jj.twbus.activity;

import android.widget.Toast;

import com.jj.twbus.R;

import ticket.booking.ResultCallback;
import ticket.booking.StatusMessage;

import app.booking.model.BookingOrder;

class DeleteResultListener implements ResultCallback
{
    final CancelTicketListener listener;
    final BookingOrder order;

    DeleteResultListener(CancelTicketListener cancelListener, BookingOrder cancelOrder)
    {
        listener = cancelListener;
        order = cancelOrder;
    }

    public void onResult(BookingOrder result)
    {
        // This is set first so that the progress branch below can show the same text through
        // showCancelProgress.
        RecordViewActivityV2.setErrorMessage(listener.activity, StatusMessage.getMessage(result.status, listener.activity.getApplicationContext()));
        switch (result.status) {
            case CloudManagerStatusDone:
                if (null != RecordViewActivityV2.getProgressDialog(listener.activity))
                    if (RecordViewActivityV2.getProgressDialog(listener.activity).isShowing())
                        if (!listener.activity.isFinishing()) {
                            RecordViewActivityV2.getProgressDialog(listener.activity).dismiss();
                        }
                Toast.makeText(listener.activity.getApplicationContext(), listener.activity.getString(R.string.tktDeleteSuccess), Toast.LENGTH_LONG).show();
                // This deletes the stored record whose brand-specific id matches result.orderId,
                // along with its items, and then reloads the list.
                RecordViewActivityV2.removeRecordAfterCancel(listener.activity, result, listener.brand);

                break;
            case CloudManagerStatusNetworkError:
            case CloudManagerStatusUnknownError:
            case CloudManagerStatusServerError:
            case CloudManagerStatusTicketNoneExist:
            case CloudManagerStatusOverTimeCanNotCancel:
                if (null != RecordViewActivityV2.getProgressDialog(listener.activity) &&
                    RecordViewActivityV2.getProgressDialog(listener.activity).isShowing() &&
                    !listener.activity.isFinishing()) {
                    RecordViewActivityV2.getProgressDialog(listener.activity).dismiss();
                }
                // order was built in CancelTicketListener.onConfirmed and is kept here so that a
                // TicketNoneExist error can later remove its record.
                RecordViewActivityV2.handleCancelFailure(listener.activity, result.status, order, listener.brand);
                break;
            case CloudManagerStatusSelectTicket:
            case CloudManagerStatusSendData:
            case CloudManagerStatusTicketCanceling:
                RecordViewActivityV2.showCancelProgress(listener.activity);
                break;
        }

    }
}
