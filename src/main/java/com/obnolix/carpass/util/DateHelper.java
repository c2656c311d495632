/*
 * Converts between compact date and time strings such as yyyyMMdd and HHmmss and display forms
 * such as dd/MM/yyyy and HH:mm:ss. It also does calendar arithmetic on them: adding days and
 * hours, and counting the days or months between two dates. Each method builds its own
 * SimpleDateFormat or Calendar, and the class has no fields. Many methods catch their failures and
 * return an empty string, null or zero instead of throwing. isStessoMese relies on the positional
 * extractors getYearFromDate and getMonthFromDate, and addHourToDateTime relies on addDay.
 */
package com.obnolix.carpass.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class DateHelper {
    /**
     * Formats the date in the default locale and time zone with the given SimpleDateFormat
     * pattern.
     */
    public String dateToString(Date date, String searchPattern) {
        SimpleDateFormat formatter = new SimpleDateFormat(searchPattern);
        return formatter.format(date);
    }
    
    /**
     * Splits the time by position, so "143005" becomes "14:30:05". Everything after the fourth
     * character becomes the seconds part, and input shorter than four characters throws.
     */
    public String timeToUsr(String dbfTime) {
    	String hh = dbfTime.substring(0,2);
        String mm = dbfTime.substring(2,4);
        String ss = dbfTime.substring(4);
        return hh+":"+mm+":"+ss;
    }
    
    /**
     * Compares only the year and month parts. For example, "20240315" and "20240301" give true,
     * because the day is ignored.
     */
    public boolean isStessoMese(String data1dbf, String data2dbf) {
    	String anno1 = getYearFromDate(data1dbf);
    	String anno2 = getYearFromDate(data2dbf);
    	String mese1 = getMonthFromDate(data1dbf);
    	String mese2 = getMonthFromDate(data2dbf);
    	if(anno1.equals(anno2) && mese1.equals(mese2))
    		return true;
    	else
    		return false;
    }
    
    /**
     * Keeps the first two characters and everything from index 3, so "09:45" becomes "0945".
     */
    public String timeToDbf(String usrTime) {
    	String hh = usrTime.substring(0,2);
        String mm = usrTime.substring(3);
        return hh+mm;
    }
    
    public String dateNowToUsr() {
        Date d = new Date();
        String pattern = "dd/MM/yyyy";
        
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        return formatter.format(d);
    }
    
    public String dateNowToDbf() {
        Date d = new Date();
        String pattern = "yyyyMMdd";
        
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        return formatter.format(d);
    }
    
    public String timeNowToUsr() {
        Date d = new Date();
        String pattern = "HH:mm:ss";
        
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        return formatter.format(d);
    }
    
    public String timeNowToDbf() {
        Date d = new Date();
        String pattern = "HHmmss";
        
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        return formatter.format(d);
    }
    
    /**
     * Both pattern-taking overloads behave the same: the argument is used as the whole format for
     * the current moment.
     */
    public String timeNowToUsr(String tipo) {
        Date d = new Date();
        String pattern = tipo;
        
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        return formatter.format(d);
    }
    
    public String timeNowToDbf(String tipo) {
        Date d = new Date();
        String pattern = tipo;
        
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        return formatter.format(d);
    }
    
    /**
     * Returns null when parsing fails; the error is only printed.
     */
    public Date stringToDate(String data, String tipo) {
    	Date dataConvert = null;
        String pattern = tipo;
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        try {
			dataConvert = formatter.parse(data);
		} catch (ParseException e) {
			System.out.println("ERRORE stringToDate");
		}
        
        return dataConvert;
    }
    
    /**
     * Reorders day, month and year into yyyyMMdd and pads a one-digit day or month. For example,
     * "5/3/2024" with "/" gives "20240305". StringTokenizer skips empty tokens, so input with
     * fewer than three parts throws.
     */
    public String usrToDbf(String data, String delimiter) {
    	StringTokenizer st = new StringTokenizer(data, delimiter);
    	String tA[] = new String[st.countTokens()];
    	int i=0;
    	while (st.hasMoreTokens()) {
    	  tA[i] = st.nextToken();  // La prossima parola
    	  i++;
    	}
    	
    	if(tA[0].length() == 1)
    		tA[0] = "0"+tA[0];
    	if(tA[1].length() == 1)
    		tA[1] = "0"+tA[1];
    	
    	String dd = tA[0];
    	String mm = tA[1];
    	String yyyy = tA[2];
    	String data_usr = yyyy+mm+dd;
    	
    	return data_usr;
    }
    
    /**
     * Any failure, including a null input or a bad pattern, yields an empty string instead of an
     * exception.
     */
    public String formatDate(String dateInput, String inPattern, String outPattern) {
    	try {
		    SimpleDateFormat format = new SimpleDateFormat(inPattern);
		    Date date = format.parse(dateInput);
	
		    // Format date
		    SimpleDateFormat format2 = new SimpleDateFormat(outPattern);
		    return format2.format(date);
	    } catch(Exception e) {
	    	return "";	
	    }
    }
    
    /**
     * Maps Calendar.DAY_OF_WEEK to an Italian weekday name. Returns null when parsing fails.
     */
    public String getGiornoData(String dataDbf, String pattern) {
    	SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
		try {
		    String giornoSettimana = null;
		    Date date = simpleDateFormat.parse(dataDbf);
		    GregorianCalendar calendar = new GregorianCalendar();
		    calendar.setTime(date);
		
		    int dayOfWeek = calendar.get(GregorianCalendar.DAY_OF_WEEK);
		
		    switch (dayOfWeek) {
		        case Calendar.MONDAY:
		            giornoSettimana = "lunedi";
		            break;
		        case Calendar.TUESDAY:
		            giornoSettimana = "martedi";
		            break;
		        case Calendar.WEDNESDAY:
		            giornoSettimana = "mercoledi";
		            break;
		        case Calendar.THURSDAY:
		            giornoSettimana = "giovedi";
		            break;
		        case Calendar.FRIDAY:
		            giornoSettimana = "venerdi";
		            break;
		        case Calendar.SATURDAY:
		            giornoSettimana = "sabato";
		            break;
		        case Calendar.SUNDAY:
		            giornoSettimana = "domenica";
		            break;
		    }
		
		    return giornoSettimana;
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
    }
    
    /**
     * Counts day boundaries crossed rather than elapsed 24-hour periods. Each instant is shifted
     * by its zone and daylight offset, truncated to whole hours and then to whole days, and the
     * two day numbers are subtracted. For example, 23:00 and 01:00 the next day give 1. A null
     * zone means the default zone is used.
     */
    public int giorniDifferenza(String oraInizio, String oraFine, String pattern, TimeZone timeZone) {
		SimpleDateFormat format =new SimpleDateFormat(pattern);
		Date date1 = null;
		Date date2 = null;
		try {
			date1 = format.parse(oraInizio);
			date2 = format.parse(oraFine);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Calendar startTime;
		Calendar endTime;
		
		if(timeZone == null) {
			startTime= Calendar.getInstance();
			endTime = Calendar.getInstance();
		} else {
			startTime= Calendar.getInstance(timeZone);
			endTime = Calendar.getInstance(timeZone);
		}
		
		startTime.setTime(date1);
		long startTimeMillis = date1.getTime();
		long startTimeSecond = startTime.get(Calendar.ZONE_OFFSET) + startTime.get(Calendar.DST_OFFSET);
		startTimeMillis += startTimeSecond;
		
		endTime.setTime(date2);
		long endTimeMillis = date2.getTime();
		long endTimeSecond = endTime.get(Calendar.ZONE_OFFSET) + endTime.get(Calendar.DST_OFFSET);
		endTimeMillis += endTimeSecond;
		
		int iStartTimeMillis = (int)(startTimeMillis/(1000*60*60));
		int iEndTimeMillis = (int)(endTimeMillis/(1000*60*60));
		
		int difDate = (iStartTimeMillis/24);
		int difDate1 = (iEndTimeMillis/24);
		
		return difDate1 - difDate;
    }
    
    /**
     * Counts the months between two dates and ignores the day. The result is years times 12 plus
     * the month gap, with a wrap when the second month is earlier in the year. For example, from
     * March to February of the next year: diffYear 1 drops to 0, and the months are 1+(12-2)=11,
     * so the result is 11.
     */
    public int getNumeroMesiDifferenzaDate(String dataAnno, String dataMese, String pattern) {
    	int mese = 0;
    	SimpleDateFormat format =new SimpleDateFormat(pattern);
    	Date date1 = null;
		Date date2 = null;
		try {
			date1 = format.parse(dataAnno);
			date2 = format.parse(dataMese);
		} catch (ParseException e) {
			e.printStackTrace();
		}
    	
    	Calendar firstCalendar = Calendar.getInstance();
        Calendar secondCalendar = Calendar.getInstance();
        
        firstCalendar.setTime(date1);
        secondCalendar.setTime(date2);
        
        int diffYear = secondCalendar.get(Calendar.YEAR) - firstCalendar.get(Calendar.YEAR);
        
        int firstM = firstCalendar.get(Calendar.MONTH);
        int secondM = secondCalendar.get(Calendar.MONTH);
        
        if(firstM <= secondM) {
        	int m = secondM-firstM;
        	mese = m;
        }
        else {
        	// the second month comes before the first one: one full year less
        	if(diffYear != 0)
        		diffYear--;
        	int m = secondM+(12-firstM);
        	mese = m;
        }
        if(mese!=0)
        	return (diffYear*12)+mese;
        else
        	return ((diffYear!=0)?diffYear*12:0);
    }
    
    /**
     * Reads year, month and day by position into a Calendar, so the added days roll over into
     * later months and years. For example, "20240228" plus 2 gives "20240301". A negative count
     * goes back in time. Bad input yields an empty string.
     */
    public String addDay(String dataDbf, int numGiorni) {
    	SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        String dataNuova = "";
        
    	try {
    		Calendar c = Calendar.getInstance();
    		int anno = Integer.parseInt(dataDbf.substring(0, 4));
    		// Calendar months are zero-based, hence the minus one.
    		int mese = Integer.parseInt(dataDbf.substring(4,6))-1;
    		int giorno = Integer.parseInt(dataDbf.substring(6,8));
    		
    		c.set(anno, mese, giorno);
    		
    		c.add(Calendar.DATE, numGiorni);
    		dataNuova = formatter.format(c.getTime());
        } catch(Exception e) {
        	e.printStackTrace();
        }
    	
    	return dataNuova;
    }
    
    /**
     * Resolves a week of the month and a Calendar day-of-week constant (Sunday is 1) into
     * dd/MM/yyyy. How weeks are numbered follows the default locale. Unparsable numbers yield an
     * empty string.
     */
    public String getDateFromWeek(String month, String year, String week, int dayWeek) {
    	int mese = 0;
    	int anno = 0;
    	int setimana = 0;
    	
    	String value = "";
    	
    	try {
	    	mese = Integer.parseInt(month);
	    	anno = Integer.parseInt(year);
	    	setimana = Integer.parseInt(week);
	    	
	    	Calendar c = Calendar.getInstance();
	    	
	    	c.set(Calendar.YEAR, anno);
	        c.set(Calendar.MONTH, mese-1);
	        c.set(Calendar.WEEK_OF_MONTH, setimana);
	        c.set(Calendar.DAY_OF_WEEK, dayWeek);
	        
	        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
	        value = formatter.format(c.getTime());
    	} catch (Exception e) {}
    	
    	return value;
    }
    
    /**
     * Adds hours to a compact date plus a time whose first two characters are the hour, and passes
     * whole days carried over to addDay. For example, "20240110", "2230" and 5 give hour 27, which
     * is one day and hour 03, so the result is "202401110330".
     */
    public String addHourToDateTime(String data, String ora, int hour) {
    	try {
	    	String oraFinale = ora.substring(0, 2);
	    	String resto = ora.substring(2);
	    	
	    	int oraFinale_int = Integer.parseInt(oraFinale);
	    	int oraFinalePlus = oraFinale_int+hour;
	    	
	    	int numGiorniAdd = oraFinalePlus/24;
	    	if(numGiorniAdd>0)
	    		data = addDay(data, numGiorniAdd);
	    	
	    	int resultValue = oraFinalePlus-(numGiorniAdd*24);
	    	
	    	// A negative result, which comes from a negative hour count, leaves the original hour
	    	// text unchanged.
	    	if(resultValue>=0) {
	    		oraFinale = (String.valueOf(resultValue).length()==1)?"0"+String.valueOf(resultValue):String.valueOf(resultValue);
	    	}
	    	
	    	return data+oraFinale+resto;
    	} catch(Exception e) {
			return "";
		}
    }
    
    /**
     * Returns Calendar's day-of-week value (Sunday 1 to Saturday 7), or 0 when any part fails to
     * parse.
     */
    public int getDayWeek(String yearDate, String monthDate, String dayDate) {
    	int anno = 0;
    	int mese = 0;
    	int giorno = 0;
    	
    	int dayOfWeek = 0;
    	
    	try {
	    	anno = Integer.parseInt(yearDate);
	    	mese = Integer.parseInt(monthDate);
	    	giorno = Integer.parseInt(dayDate);
	    	
	    	Calendar cal =   new GregorianCalendar();
	        cal.set(anno, mese-1, giorno);
	    	
	        cal.setTime(cal.getTime());

	        dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
    	} catch (Exception e) {}
    	
    	return dayOfWeek;
    }
    
    /**
     * Returns an empty string when the input is null or shorter than four characters; the same
     * holds for the month and day extractors below.
     */
    public String getYearFromDate(String dataDbf) {
    	String data = "";
    	
    	try {
    		data = dataDbf.substring(0,4);
    	} catch (Exception e) {}
    	
    	return data;
    }
    
    public String getMonthFromDate(String dataDbf) {
    	String data = "";
    	
    	try {
    		data = dataDbf.substring(4,6);
    	} catch (Exception e) {}
    	
    	return data;
    }
    
    public String getDayFromDate(String dataDbf) {
    	String data = "";
    	
    	try {
    		data = dataDbf.substring(6,8);
    	} catch (Exception e) {}
    	
    	return data;
    }
    
    /**
     * setLenient(false) rejects values such as month 13 that a lenient parser would roll into the
     * next year.
     */
    public boolean validateDateDbf(String dateToValidate){
		 boolean isValid = true;
		 try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			sdf.setLenient(false);
			sdf.parse(dateToValidate);
		} catch (Exception e) {
			isValid = false;
		}
		
		return isValid;
	}
    
    public boolean validateDateUsr(String dateToValidate){
		 boolean isValid = true;
		 try {
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			sdf.setLenient(false);
			sdf.parse(dateToValidate);
		} catch (Exception e) {
			isValid = false;
		}
		
		return isValid;
	}
    
    /**
     * Inclusive range test on yyyyMMdd strings, where a maximum of "0" means there is no upper
     * bound.
     */
    public boolean compare(String dataDbf, String dataMin, String dataMax) {
    	SimpleDateFormat format =new SimpleDateFormat("yyyyMMdd");
    	Date date = null;
		Date date_min = null;
		Date date_max = null;
		try {
			date = format.parse(dataDbf);
			date_min = format.parse(dataMin);
			if(!dataMax.equals("0"))
				date_max = format.parse(dataMax);
		} catch (ParseException e) {
			System.out.println("ERRORE parsing compare");
		}
    	
    	if((date.after(date_min) || date.equals(date_min)) && (dataMax.equals("0") || (date.before(date_max) || date.equals(date_max))))
    		return true;
    	else
    		return false;
    }
    
    /**
     * True when dataMax is the same date as dataMin or later.
     */
    public boolean isAfter(String dataMin, String dataMax) {
    	SimpleDateFormat format =new SimpleDateFormat("yyyyMMdd");
    	Date date_min = null;
		Date date_max = null;
		try {
			date_min = format.parse(dataMin);
			date_max = format.parse(dataMax);
		} catch (ParseException e) {
			System.out.println("ERRORE parsing isAfter");
		}
    	
    	if((date_max.after(date_min)) || (date_min.equals(date_max)))
    		return true;
    	else
    		return false;
    }
}
