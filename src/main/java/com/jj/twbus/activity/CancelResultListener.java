/*
 * Receives status updates for a cancellation started through a CancelTicketClient and turns each
 * update into UI changes on RecordViewActivityV2. It reads the activity and brand from the
 * CancelTicketListener that created it. It keeps the order built for the cancellation so that a
 * failure dialog can refer to it. Each update first stores the localized status text on the
 * activity. It then either finishes with a toast and removes the record, shows an error dialog, or
 * refreshes the progress message.
 */
package com.jj.twbus.activity;

import android.widget.Toast;

import com.jj.twbus.R;

import ticket.booking.ResultCallback;
import ticket.booking.StatusMessage;

import app.booking.model.BookingOrder;

class CancelResultListener implements ResultCallback
{
    final CancelTicketListener listener;
    final BookingOrder order;

    CancelResultListener(CancelTicketListener cancelListener, BookingOrder cancelOrder)
    {
        listener = cancelListener;
        order = cancelOrder;
    }

    public void onResult(BookingOrder result)
    {
        // The text is stored before the switch because showCancelProgress puts this same text into
        // the progress dialog. A status not named in the switch only updates this stored text.
        RecordViewActivityV2.setErrorMessage(listener.activity, StatusMessage.getMessage(result.status,
                listener.activity.getApplicationContext()));
        switch (result.status) {
            case CloudManagerStatusDone:
                // The dialog is dismissed only when it exists, is showing and the activity is not
                // finishing, so a closing activity's dialog is left alone.
                if (null != RecordViewActivityV2.getProgressDialog(listener.activity))
                    if (RecordViewActivityV2.getProgressDialog(listener.activity).isShowing())
                        if (!listener.activity.isFinishing()) {
                            RecordViewActivityV2.getProgressDialog(listener.activity).dismiss();
                        }
                Toast.makeText(listener.activity.getApplicationContext(), listener.activity.getString(R.string.tktDeleteSuccess),
                        Toast.LENGTH_LONG).show();
                // removeRecordAfterCancel looks up the stored record by result.orderId and the
                // brand, deletes it and reloads the list.
                RecordViewActivityV2.removeRecordAfterCancel(listener.activity, result, listener.brand);
                break;
            case CloudManagerStatusNetworkError:
            case CloudManagerStatusUnknownError:
            case CloudManagerStatusServerError:
            case CloudManagerStatusTicketNoneExist:
            case CloudManagerStatusResponseFormateError:
            case CloudManagerStatusResponseCancelTktError:
            case CloudManagerStatusSessionExpiredError:
            case CloudManagerStatusDataError:
            case CloudManagerStatusCaptchaError:
                if ((null != RecordViewActivityV2.getProgressDialog(listener.activity)) &&
                    RecordViewActivityV2.getProgressDialog(listener.activity).isShowing() &&
                    !listener.activity.isFinishing()) {
                    RecordViewActivityV2.getProgressDialog(listener.activity).dismiss();
                }
                // This passes the order built before the request, not result. The error dialog's
                // TicketNoneExist handling then removes that order's record.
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
