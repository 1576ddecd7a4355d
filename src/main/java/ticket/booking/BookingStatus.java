/*
 * Every state the booking flow can report: steps in progress, completion, order cancellation, and
 * the failures that stop a booking. StatusMessage.getMessage turns each value into user text, and
 * the few values it has no case for give an empty message.
 */
package ticket.booking;

public enum BookingStatus {
  CloudManagerStatusDone, // 完成
  CloudManagerStatusSendUserData,
  CloudManagerStatusSendBeginArea, // 发送出发地区
  CloudManagerStatusSendBeginStation, // 发送出发车站
  CloudManagerStatusSendEndArea, // 发送到达地区
  CloudManagerStatusSendEndStation, // 发送到达车站
  CloudManagerStatusSelectDate, // 选择日期
  CloudManagerStatusSelectTime, // 选择时段
  CloudManagerStatusSelectBus,
  CloudManagerStatusGetRemainingSeats, // 获取剩余座位
  CloudManagerStatusSelectSeat,
  CloudManagerStatusConfirmTicket,
  CloudManagerStatusSendTicketCount,
  CloudManagerStatusSendTicketType,
  CloudManagerStatusSendTime, // 发送时段
  CloudManagerStatusSendDate, // 发送日期
  CloudManagerStatusSendStation, // 发送站名
  CloudManagerStatusSelectTicket, // 选择车票
  CloudManagerStatusSendData,
  CloudManagerStatusSeatSelecteIncomplete,
  CloudManagerStatusDidCancelOrder, // 删单成功
  CloudManagerStatusTicketCanceling, // 正在删单
  CloudManagerStatusSelectedTimeCanNotBookError,
  CloudManagerStatusSelectedTimeCanNotEarlierThanNow,
  CloudManagerStatusSelectedTimeShouldLater,
  CloudManagerStatusSelectedInboundEarlierThanOutbound,
  CloudManagerStatusMeetMaxBookingLimit,
  /**
   * StatusMessage has no case for this value, so its message is the empty string.
   */
  CloudManagerStatusTicketNotTheSameWithServerTicket,
  CloudManagerStatusTicketNoneExist, // 车票不存在
  CloudManagerStatusSeatSoldOut,
  CloudManagerStatusCaptchaError,
  CloudManagerStatusIdCanNotUse,
  CloudManagerStatusSessionExpiredError,
  CloudManagerStatusDataError,
  CloudManagerStatusNoBusError,
  CloudManagerStatusBusesWithoutSeatError,
  CloudManagerStatusNetworkError,
  CloudManagerStatusUnknownError,
  /**
   * StatusMessage has no case for this value either, so its message is empty.
   */
  CloudManagerStatusServerRequsetError,
  CloudManagerStatusAuthorFailError,
  CloudManagerStatusPaymentNotReceiveError,
  CloudManagerStatusPaymentStillUnderProcessingError,
  /**
   * StatusMessage has no case here, so the message is empty.
   */
  CloudManagerStatusServerError,
  CloudManagerStatusServerSlow,
  CloudManagerStatusOverTimeCanNotCancel,
  CloudManagerStatusBase64Error,
  CloudManagerStatusBookInOneHourError,
  CloudManagerStatusRoundTripBusTypeMustSameError,
  CloudManagerStatusVersionNotSupport,
  /**
   * This value, BusListFailed and BusSeatFailed all share the msgBusTypeNotSupport text.
   */
  CloudManagerStatusBusTypeNotSupport,
  CloudManagerStatusBusListFailed,
  CloudManagerStatusBusSeatFailed,
  CloudManagerStatusBusBookFailed,
  CloudManagerStatusResponseFormateError,
  /**
   * A value added after this one needs its own case in StatusMessage, or it will report an empty
   * message.
   */
  CloudManagerStatusResponseCancelTktError
}
