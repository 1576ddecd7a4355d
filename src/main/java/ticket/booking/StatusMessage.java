/*
 * Maps a BookingStatus to user-facing text: a switch picks a string resource id, and getString on
 * the given Context resolves it for that context's locale. Values with no case leave the id at -1,
 * which turns into an empty string.
 */
package ticket.booking;

import android.content.Context;

import com.jj.twbus.R;

public abstract class StatusMessage {

  public static String getMessage(BookingStatus status, Context ctx) {
    // -1 marks that no case matched; the final line checks it before calling getString.
    int resId = -1;
    // A null status throws NullPointerException here, before any case is tried.
    switch (status) {
      case CloudManagerStatusDone:
        resId = R.string.msgBookingSuccess;
        break;

      case CloudManagerStatusSeatSelecteIncomplete:
        resId = R.string.msgSeatSelectedIncomplete;
        break;

      case CloudManagerStatusMeetMaxBookingLimit:
        resId = R.string.msgMeetMaxBookingLimit;
        break;

      case CloudManagerStatusTicketCanceling:
        resId = R.string.msgTicketCanceling;
        break;

      case CloudManagerStatusSendData:
        resId = R.string.msgSendData;
        break;

      case CloudManagerStatusSelectTicket:
        resId = R.string.msgSelectTicket;
        break;

      case CloudManagerStatusSendTicketCount:
        resId = R.string.msgSendTicketCount;
        break;


      case CloudManagerStatusSendTicketType:
        resId = R.string.msgSendTicketType;
        break;

      // The resource name differs from the status name here (msgSendSeatSoldOut), so search by
      // status when changing texts.
      case CloudManagerStatusSeatSoldOut:
        resId = R.string.msgSendSeatSoldOut;
        break;


      case CloudManagerStatusDidCancelOrder:
        resId = R.string.msgDidCancelOrder;
        break;
      // Each step status below maps to a resource named after the step, e.g.
      // CloudManagerStatusSelectDate to msgSelectDate.
      case CloudManagerStatusSendUserData:
        resId = R.string.msgSendUserData;
        break;
      case CloudManagerStatusSendStation:
        resId = R.string.msgSendStation;
        break;
      case CloudManagerStatusSendBeginArea:
        resId = R.string.msgSendBeginArea;
        break;
      case CloudManagerStatusSendBeginStation:
        resId = R.string.msgSendBeginStation;
        break;
      case CloudManagerStatusSendEndArea:
        resId = R.string.msgSendEndArea;
        break;
      case CloudManagerStatusSendEndStation:
        resId = R.string.msgSendEndStation;
        break;
      case CloudManagerStatusSelectDate:
        resId = R.string.msgSelectDate;
        break;
      case CloudManagerStatusSelectTime:
        resId = R.string.msgSelectTime;
        break;
      case CloudManagerStatusSendTime:
        resId = R.string.msgSendTime;
        break;
      case CloudManagerStatusSelectBus:
        resId = R.string.msgSelectBus;
        break;
      case CloudManagerStatusGetRemainingSeats:
        resId = R.string.msgGetRemainingSeats;
        break;
      case CloudManagerStatusSelectSeat:
        resId = R.string.msgSelectSeat;
        break;
      case CloudManagerStatusConfirmTicket:
        resId = R.string.msgConfirmTicket;
        break;
      // From here the switch covers mostly error statuses. ServerRequsetError, ServerError and
      // TicketNotTheSameWithServerTicket have no case, so they come back as an empty string.
      case CloudManagerStatusCaptchaError:
        resId = R.string.msgCaptchaError;
        break;
      case CloudManagerStatusIdCanNotUse:
        resId = R.string.msgIdCanNotUse;
        break;
      case CloudManagerStatusSessionExpiredError:
        resId = R.string.msgSessionExpiredError;
        break;
      case CloudManagerStatusNetworkError:
        resId = R.string.msgNetworkError;
        break;
      case CloudManagerStatusUnknownError:
        resId = R.string.msgUnknownError;
        break;
      case CloudManagerStatusDataError:
        resId = R.string.msgDataError;
        break;
      case CloudManagerStatusTicketNoneExist:
        resId = R.string.msgTicketNoneExist;
        break;
      case CloudManagerStatusSelectedTimeCanNotBookError:
        resId = R.string.msgSelectedTimeCanNotBookError;
        break;
      case CloudManagerStatusSelectedTimeCanNotEarlierThanNow:
        resId = R.string.msgSelectedTimeCanNotEarlierThanNow;
        break;
      case CloudManagerStatusSelectedTimeShouldLater:
        resId = R.string.msgSelectedTimeShouldLater;
        break;
      case CloudManagerStatusSelectedInboundEarlierThanOutbound:
        resId = R.string.msgSelectedInboundEarlierThanOutbound;
        break;
      case CloudManagerStatusNoBusError:
        resId = R.string.msgNoBusError;
        break;
      case CloudManagerStatusBusesWithoutSeatError:
        resId = R.string.msgBusesWithoutSeatError;
        break;
      case CloudManagerStatusPaymentStillUnderProcessingError:
        resId = R.string.msgPaymentStillUnderProcessingError;
        break;
      case CloudManagerStatusPaymentNotReceiveError:
        resId = R.string.msgPaymentNotReceiveError;
        break;
      // Resource names from here down don't always match their status: AuthorFailError uses
      // msgAuthorError, ServerSlow uses msgSeverResponseSlow, OverTimeCanNotCancel uses
      // msgTktCanNotCancel and BookInOneHourError uses msgBookInOneHour.
      case CloudManagerStatusAuthorFailError:
        resId = R.string.msgAuthorError;
        break;
      // SendDate sits among the error cases but is a progress step, like SendTime above.
      case CloudManagerStatusSendDate:
        resId = R.string.msgSendDate;
        break;
      case CloudManagerStatusServerSlow:
        resId = R.string.msgSeverResponseSlow;
        break;
      case CloudManagerStatusOverTimeCanNotCancel:
        resId = R.string.msgTktCanNotCancel;
        break;
      case CloudManagerStatusBase64Error:
        resId = R.string.msgBase64Error;
        break;
      case CloudManagerStatusBookInOneHourError:
        resId = R.string.msgBookInOneHour;
        break;
      case CloudManagerStatusRoundTripBusTypeMustSameError:
        resId = R.string.msgBusTypeMustSame;
        break;
      case CloudManagerStatusVersionNotSupport:
        resId = R.string.msgVersionNotSupport;
        break;
      case CloudManagerStatusBusTypeNotSupport:
      // These three statuses share one text and return at once instead of setting resId, so the -1
      // check at the end never applies to them.
      case CloudManagerStatusBusListFailed:
      case CloudManagerStatusBusSeatFailed:
        return ctx.getString(R.string.msgBusTypeNotSupport);

      // The last three cases use snake-case resource names, unlike the camel-case ones above.
      case CloudManagerStatusBusBookFailed:
        resId = R.string.msg_book_failed;
        break;

      case CloudManagerStatusResponseFormateError:
        resId = R.string.msg_response_formate_error;
        break;
      case CloudManagerStatusResponseCancelTktError:
        resId = R.string.msg_response_cancel_tkt_error;
        break;
    }
    // statuses without a message yield an empty string
    return resId == -1 ? "" : ctx.getString(resId);
  }
}
