/*
 * Keeps a count of transactions that runs from 1 to 25 and then starts over, together with the
 * time of the latest one, and keeps both in a properties file in the app's private storage. The
 * single instance reads the file once when it is first created. After that, each call to
 * incrementTransactionCount updates the fields in memory and rewrites the whole file, so a restart
 * continues from the last saved count. Any error while loading or saving is logged and swallowed,
 * so callers never see an exception.
 */
package com.garbevia.bestring.transaction;

import android.content.Context;

import com.garbevia.bestring.utilities.FCSLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;

public class TransactionCounter {
	
	/**
	 * Created by the first getInstance call, which also fixes the Context used for every later
	 * file access; contexts passed on later calls are ignored.
	 */
	private static TransactionCounter transactionCounterInstance = null;
	private FCSLogger logger = null;
	
	private Context context = null;
	
	private Date lastTransactionTimestamp = null;
	/**
	 * Stays 0 until a saved count is loaded or the first increment runs.
	 */
	private long dailyTransactionCount = 0;
	
	private TransactionCounter(Context context) {
				
		try {
			logger = FCSLogger.getInstance();
			logger.method_entry_trace();
			
			this.context = context;

			// The file is read from the same private-storage name that writeCountToFile writes, so
			// the two must stay in step.
			File countFile = context.getFileStreamPath("transactioncount.properties");
			
			if (countFile.exists()) {
				FileInputStream fis = new FileInputStream(countFile);
				Properties tcProps = new Properties();
				tcProps.load(fis);
				
				fis.close();
				
				// If either key is missing, Long.valueOf(null) throws NumberFormatException, which
				// the catch logs; each field keeps the value it had when the exception was thrown.
				lastTransactionTimestamp = new Date(Long.valueOf(tcProps.getProperty("lastTransactionTimestamp")));
				dailyTransactionCount = Long.valueOf(tcProps.getProperty("dailyTransactionCount"));
			}
		} catch (Exception e) {
			logger.exception(null, e);
		}		
	}
	
	/**
	 * Returns the one shared instance, creating and loading it on the first call only.
	 */
	public static TransactionCounter getInstance(Context context) { 
        if (transactionCounterInstance == null) { 
        	transactionCounterInstance = new TransactionCounter(context);
        }
        
        return transactionCounterInstance; 
    } 
	
	public long incrementTransactionCount() {
		
		try {
			logger.method_entry_trace();
			
			// Resetting to 0 just before the increment makes the count wrap from 25 back to 1; for
			// example, a saved count of 25 makes the next call return 1.
			if (dailyTransactionCount == 25L) {
				// The daily transaction count has hit it's maximum.  Time to start over.
				dailyTransactionCount = 0;
			}
			
			lastTransactionTimestamp = new Date();
			dailyTransactionCount++;

			// Saved after both fields change, so the file always holds the pair from the same
			// increment.
			writeCountToFile();

			logger.debug(null, "TRANSACTION COUNT :" + dailyTransactionCount + ", at " + lastTransactionTimestamp.toString());
		} catch (Exception e) {
			logger.exception(null, e);
		}
		
		// If writing the file failed, the increment still holds in memory and is returned.
		return dailyTransactionCount;
	}
	
	public long getTransactionCount() {
		return dailyTransactionCount;		
	}
	
	private void writeCountToFile() {
		
		try {
			logger.method_entry_trace();

			File countFile = context.getFileStreamPath("transactioncount.properties");
			
			FileOutputStream fos = new FileOutputStream(countFile);
			
			Properties tcProps = new Properties();
			
			// The timestamp is stored as epoch milliseconds in text, which is the form the
			// constructor parses back with new Date(Long).
			tcProps.put("lastTransactionTimestamp", Long.valueOf(lastTransactionTimestamp.getTime()).toString());
			tcProps.put("dailyTransactionCount", Long.valueOf(dailyTransactionCount).toString());
			
			tcProps.save(fos, "TransactionCount");
			
			fos.close();
			
		} catch (Exception e) {
			logger.exception(null, e);
		}
	}
	
	private int getHourOfDay(Date ts) {
		
		int hour = -1;
		
		try {
			logger.method_entry_trace();
			
			Calendar c = GregorianCalendar.getInstance();
			c.setTime(ts);
			hour = c.get(Calendar.HOUR_OF_DAY);
			
		} catch (Exception e) {
			logger.exception(null, e);			
		}
		
		return hour;
	}
	
	private Date getTodaysSentinel(Date ts) {
		
		Date sentinel = null;
		
		try {
			logger.method_entry_trace();
			
			Calendar c = GregorianCalendar.getInstance();
			c.setTime(ts);
			
			// Don't forget, clocks show 24 hr time between 0 and 23
			c.set(Calendar.HOUR_OF_DAY, 5);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);		
			c.set(Calendar.MILLISECOND, 0);	
			
			sentinel= c.getTime();
			
			logger.debug(null, sentinel.toString());
		} catch (Exception e) {
			logger.exception(null, e);
		}
		
		return sentinel;
	}
}
