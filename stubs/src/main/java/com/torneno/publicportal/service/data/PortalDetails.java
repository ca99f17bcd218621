// Stand-in for the portal administration service's details of a deployed portal: its status, when
// it last changed (ISO-8601 with offset) and the locale, calendar and time zone it was deployed with.
package com.torneno.publicportal.service.data;

public class PortalDetails {
  private PortalStatus status;
  private final String updatedOn;
  private final String locale;
  private final String calendarID;
  private final String timezoneID;

  public PortalDetails(PortalStatus status, String updatedOn, String locale, String calendarID, String timezoneID) {
    this.status = status;
    this.updatedOn = updatedOn;
    this.locale = locale;
    this.calendarID = calendarID;
    this.timezoneID = timezoneID;
  }

  public PortalStatus getStatus() {
    return status;
  }

  public void setStatus(PortalStatus status) {
    this.status = status;
  }

  public String getUpdatedOn() {
    return updatedOn;
  }

  public String getLocale() {
    return locale;
  }

  public String getCalendarID() {
    return calendarID;
  }

  public String getTimezoneID() {
    return timezoneID;
  }
}
