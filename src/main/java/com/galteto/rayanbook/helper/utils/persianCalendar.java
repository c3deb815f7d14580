/*
 * Converts a java.util.Date to a Solar Hijri year, month and day, with Persian month and weekday
 * names, and keeps them in SolarCalendar's public fields. The Gregorian day of the year comes from
 * tables of cumulative month lengths and is then shifted by the offset of the Solar new year. Days
 * after the new year fill months of 31 days, then months of 30 days; earlier days fall in months
 * 10 to 12 of the previous Solar year. SolarCalendar is a non-static inner class, so creating one
 * needs an enclosing persianCalendar instance.
 */
package com.galteto.rayanbook.helper.utils;

import java.util.Date;

public class persianCalendar {
public class SolarCalendar {
	public  String strMonth = "",  strWeekDay = "";
	/**
	 * date holds the day of the year while setDate runs and ends as the day of the month; month
	 * ends in the range 1 to 12.
	 */
	public int month,  year, date;
	public SolarCalendar(Date date) {setDate(date);}

	// Converts a Gregorian date to the Solar Hijri date, month name and weekday name.
	public final void setDate(Date date) {
		int YEAR  = date.getYear() + 1900;
		int MONTH  = date.getMonth() + 1;
		int DATE  = date.getDate();
		int DAY_OF_WEEK  = date.getDay();
		 // These are the days before each month in a common year; sumBkDay adds Feb 29 from March
		 // on and is used for years divisible by 4.
		 int sumDay[] = { 0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
		 int sumBkDay[]={ 0, 31, 60, 91, 121, 152, 182, 213, 244, 274, 305, 335};

		int farvardin_day = 0;
		if (( YEAR % 4) != 0) {
			this. date = DATE + sumDay[MONTH - 1];
			// Example: 25 March 2023 gives 25+59=84, and 84-79=5, so month 1, day 5 and year
			// 2023-621=1402.
			if ( this. date > 79) {	this. date= this. date - 79; if ( this. date <= 186) {
				switch (  this. date % 31) {
					// A remainder of 0 marks the last day of a month, so day 31 becomes month 1
					// day 31 rather than month 2 day 0.
					case 0: month= this. date / 31; this. date= 31; break;
					default: month= ( this. date / 31) + 1; this. date= ( this. date % 31); break;
				}year= YEAR-621;
			} else {
				 this. date= this. date- 186; switch (  this. date % 30) {
					case 0: month= ( this. date / 30) + 6; this. date= 30; break;
					default: month= ( this. date / 30) + 7; this. date= ( this. date % 30); break;
				}year= YEAR - 621;
			}} else { if ( YEAR > 1996 &&  YEAR % 4 == 1) farvardin_day = 11; else farvardin_day = 10;
				 // Days before the new year count on from month 10 of the previous Solar year: 1
				 // January 2023 gives 1+10=11, so month 10, day 11, year 1401.
				 this. date=  this. date + farvardin_day; switch (  this. date % 30) {
					case 0: month= ( this. date / 30) + 9; this. date=30; break;
					default: month= ( this. date / 30) + 10; this. date= ( this. date % 30); break;
				}
			 year= YEAR - 622;
			}
		} else {

		 // In years divisible by 4 the new year starts after day 80 before 1996, and after day 79
		 // from 1996 on.
		 this. date= DATE+sumBkDay[ MONTH- 1]; if (YEAR < 1996) farvardin_day = 80; else farvardin_day = 79; if ( this. date > farvardin_day) {
			 this. date= this. date - farvardin_day; if (this. date <= 186) {
     switch (this. date % 31) {
				case 0: month= (this. date / 31); this. date= 31; break;
				default: month= (this. date / 31) + 1; this. date= (this. date % 31); break;
			}
			} else {
				this. date= this. date - 186; switch (this. date % 30) {
				case 0: month= (this. date / 30) + 6; this. date= 30; break;
				default: month= (this. date / 30) + 7; this. date= (this. date % 30); break;
			}
			}
		year= (YEAR - 621);
		}else {
    this. date = this. date + 10;
				switch (this. date % 30) { case 0: month = (this. date / 30) + 9; this. date=30; break;
					default: month= (this. date / 30) + 10; this. date = (this. date % 30); break;
				}
				year= (YEAR - 622);
		}
		}

	switch (month) {
	case 1: strMonth = "فروردين"; break;
	case 2: strMonth = "ارديبهشت"; break;
	case 3: strMonth = "خرداد"; break;
	case 4: strMonth = "تير";   break;
	case 5: strMonth = "مرداد"; break;
	case 6: strMonth = "شهريور"; break;
	case 7: strMonth = "مهر"; break;
	case 8: strMonth = "آبان";   break;
	case 9: strMonth = "آذر";  break;
	case 10: strMonth = "دي";    break;
	case 11: strMonth = "بهمن";  break;
	case 12: strMonth = "اسفند"; break;
	}
    switch (DAY_OF_WEEK) {
    case 0: strWeekDay = "يکشنبه"; break;
    case 1: strWeekDay = "دوشنبه"; break;
    case 2: strWeekDay = "سه شنبه"; break;
    case 3: strWeekDay = "چهارشنبه"; break;
    case 4: strWeekDay = "پنج شنبه"; break;
    case 5: strWeekDay = "جمعه"; break;
    case 6: strWeekDay = "شنبه"; break;
    }
   }
}
}
