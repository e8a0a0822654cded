/*
 * Builds and sends Star printer jobs for sales receipts, tab summaries and lists of recently added
 * tab items, and also reports printer status, opens the cash drawer and keeps printer settings in
 * a properties file in the app's private files directory. Each print job follows the same path: a
 * buildPrint method turns transaction or tab data into an ordered list of text entries, a matching
 * build method turns those entries into a byte command list behind a logo bitmap, and sendCommand
 * writes the whole list to one port. The command builders choose formatting by each entry's
 * position, so they depend on the exact entry counts the text builders produce. The static
 * signatureImage is filled while building a signed merchant credit receipt and must be read by
 * buildReceiptCopy before it is cleared.
 */
package com.garbevia.bestring.utilities.starprinter;

import android.content.Context;
import android.graphics.Bitmap;

import com.garbevia.bestring.datamodel.BestRingTab;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.ReceiptPrinter;
import com.garbevia.bestring.datamodel.ShoppingCartItem;
import com.garbevia.bestring.datamodel.Signature;
import com.garbevia.bestring.enums.PrinterModel;
import com.garbevia.bestring.enums.ProductStatus;
import com.garbevia.bestring.transaction.BestRingTransaction;
import com.garbevia.bestring.utilities.Logger;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public class StarPrinterUtilities {

	/**
	 * Value of receiptNumber for buildPrintData that adds the optional receipt header and the
	 * signature data, and labels the footer MERCHANT COPY.
	 */
	public static final int MERCHANT_COPY = 1;

	/**
	 * Value of receiptNumber that prints the card line with no signature area and labels the
	 * footer CUSTOMER COPY.
	 */
	public static final int CUSTOMER_COPY = 2;

	/**
	 * Shared by all calls: buildPrintData decodes a credit sale's signature into it,
	 * buildReceiptCopy prints it on the merchant copy, and the print methods set it back to null.
	 */
	private static Bitmap signatureImage = null;

	public enum PrintOption
	{
		PRINT_TASK,
		PRINT_TAB,
		PRINT_LAST_TAB_ITEMS,
		OPEN_CASH_DRAWER_TASK
	}

	/**
	 * Opens the port, waits 500 ms, reads one status and releases the port in finally, returning a
	 * readable summary. The message starts as Printer:Offline and becomes Printer:Online only when
	 * the status says online; the offline branch also appends paper and cover problems.
	 * sensorActiveHigh flips how compulsionSwitch is read: with the switch false and
	 * sensorActiveHigh true the result is Printer:Online; Cash Drawer: Open, while
	 * sensorActiveHigh false reads the same switch as Closed. A connection failure returns Failed
	 * to connect to printer instead.
	 */
	public static String CheckStatus(Context context, String portName, String portSettings, boolean sensorActiveHigh)
	{
		StarIOPort port = null;
		String statusMessage = "Printer:Offline";

		try {

			port = StarIOPort.getPort(portName, portSettings, 10000, context);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}

			StarPrinterStatus status = port.retreiveStatus();

			if (false == status.offline) {
				statusMessage = "Printer:Online";

				if (status.compulsionSwitch == false) {
					if (true == sensorActiveHigh) {
						statusMessage += "; Cash Drawer: Open";
					}
					else {
						statusMessage += "; Cash Drawer: Closed";
					}
				}
				else {
					if (true == sensorActiveHigh) {
						statusMessage += "; Cash Drawer: Closed";
					}
					else {
						statusMessage += "; Cash Drawer: Open";
					}
				}
			}
			else {
				if (status.receiptPaperEmpty == true) {
					statusMessage += "; Paper: Empty";
				}

				if (status.coverOpen == true) {
					statusMessage += "; Cover:Open";
				}

				if (status.compulsionSwitch == false) {
					if (true == sensorActiveHigh) {
						statusMessage += "; Cash Drawer: Open";
					}
					else {
						statusMessage += "; Cash Drawer: Closed";
					}
				}
				else {
					if (true == sensorActiveHigh) {
						statusMessage += "; Cash Drawer: Closed";
					}
					else {
						statusMessage += "; Cash Drawer: Open";
					}
				}

			}
		}
		catch (StarIOPortException e) {
			statusMessage = "Failed to connect to printer";
		}
		finally {
			if (port != null) {
				try {
					// Errors from releasing the port are ignored so they cannot replace the
					// message already computed.
					StarIOPort.releasePort(port);
				}
				catch (StarIOPortException e) {
				}
			}
		}

		return statusMessage;
	}



	/**
	 * Reads the file savePrinterInfo writes and returns null when it does not exist. Any model
	 * value other than STAR, SIID or SIIE falls back to STAR. A missing model key throws inside
	 * the try; the error is logged and the caller gets the ReceiptPrinter created just before,
	 * with none of its fields set.
	 */
	public static ReceiptPrinter getPrinterInfo( Context context )
	{
		ReceiptPrinter  printer = null;

		try
		{
			File printerFile = context.getFileStreamPath( "starprinter.properties" );
			if ( printerFile.exists() )
			{
				FileInputStream fis = new FileInputStream( printerFile );

				Properties  printerProperties = new Properties();

				printerProperties.load( fis );

				fis.close();

				printer = new ReceiptPrinter();

				if ( printerProperties.getProperty( "model" ).equals( PrinterModel.STAR.toString() ) || printerProperties.getProperty( "model" ).equals( PrinterModel.SIID.toString() ) ||
						printerProperties.getProperty( "model" ).equals( PrinterModel.SIIE.toString() )  )
				{
					printer.setPrinterModel(  PrinterModel.valueOf( printerProperties.getProperty( "model" ) ) );
				}
				else
				{
					printer.setPrinterModel( PrinterModel.STAR );
				}

				printer.setIpAddress( printerProperties.getProperty( "ipaddress"  ) );
				printer.setPrinterMacAddress( printerProperties.getProperty( "macaddress" ) );
				printer.setPrinterStatus(  printerProperties.getProperty( "status" ) );
			}
		}
		catch ( Exception ex )
		{
			Logger.error(ex);
		}

		return printer;
	}

	/**
	 * Writes IP address, MAC address, model and status under the keys getPrinterInfo reads,
	 * replacing the whole file. Properties rejects null values, so a printer with any of those
	 * fields null throws before the output stream is opened; the error is logged and the existing
	 * file stays as it was. The same printer object is returned whether or not the write
	 * succeeded.
	 */
	public static ReceiptPrinter  savePrinterInfo( Context context, ReceiptPrinter printer )
	{
		try
		{
			File printerFile = context.getFileStreamPath( "starprinter.properties" );

			Properties  printerProperties = new Properties();

			printerProperties.setProperty( "ipaddress", printer.getIpAddress() );
			printerProperties.setProperty( "macaddress", printer.getPrinterMacAddress() );
			printerProperties.setProperty( "model", printer.getPrinterModel().toString() );
			printerProperties.setProperty( "status", printer.getPrinterStatus() );

			FileOutputStream  fos = new FileOutputStream( printerFile );

			printerProperties.store( fos, null );

			fos.close();

		}
		catch ( Exception ex )
		{
			Logger.error(ex);
		}

		return printer;
	}

	/**
	 * Builds every copy into one byte buffer and sends it in a single sendCommand call, so the job
	 * either goes out whole or a StarIOPortException is thrown. Each copy's text is built once and
	 * reused for every repeat. Merchant copies come first, then the single byte openCashDrawer
	 * also sends, then customer copies: with merchantReceipt 2 and customerReceipt 1 the buffer is
	 * logo, merchant, logo, merchant, drawer byte, logo, customer. The drawer byte is added even
	 * when merchantReceipt is 0.
	 */
	public static void printReceipt( BestRingTransaction brt, Context context, String portName, String portSettings, Bitmap bitmapToPrint, int customerReceipt, int merchantReceipt, ClientProducts clientProducts ) throws StarIOPortException
	{
		try
		{
			ArrayList<Byte> commands = new ArrayList<Byte>();
			ArrayList<String> merchantCopy = new ArrayList<String>();
			ArrayList<String> customerCopy = new ArrayList<String>();

			// The merchant copy must be built before buildReceiptCopy runs, because building it
			// for a signed credit sale is what fills signatureImage.
			if ( merchantReceipt > 0 )
			{
				merchantCopy = buildPrintData( MERCHANT_COPY, brt, clientProducts );
			}

			if ( customerReceipt > 0 )
			{
				customerCopy = buildPrintData( CUSTOMER_COPY, brt, clientProducts );
			}

			for ( int  x = 0; x < merchantReceipt; x++ )
			{
				commands = printBitmapImage( commands, bitmapToPrint, true );
				// isCredit is the inverse of isCash; it and isMerchant together decide whether the
				// signature bitmap is inserted.
				commands = buildReceiptCopy( commands, merchantCopy, true, !brt.isCash() );
			}

			commands.addAll( Arrays.asList( (byte)0x07 ) );

			for ( int  y = 0; y < customerReceipt; y++ )
			{
				commands = printBitmapImage( commands, bitmapToPrint, true );
				commands = buildReceiptCopy( commands, customerCopy, false, false );
			}

			sendCommand(  context, portName, portSettings, commands );

		}
		catch( StarIOPortException ex )
		{
			throw ex;
		}
		finally
		{
			// Cleared whether or not the send went through; later jobs rely on it being empty.
			signatureImage = null;
		}
	}

	/**
	 * Builds the tab summary text, puts the logo in front and sends it as one job. signatureImage
	 * is set back to null only when sendCommand returns normally.
	 */
	public static void printTab( BestRingTab tab, BestRingTransaction brt, Context context, String portName, String portSettings, Bitmap bitmapToPrint, ClientProducts clientProducts ) throws StarIOPortException
	{
		try
		{
			ArrayList<Byte> commands = new ArrayList<Byte>();
			ArrayList<String> merchantCopy = new ArrayList<String>();

			merchantCopy = buildPrintTab( tab, brt, clientProducts );
			commands = printBitmapImage( commands, bitmapToPrint, true );
			commands = buildTabSummary( commands, merchantCopy );

			sendCommand(  context, portName, portSettings, commands );
			signatureImage = null;
		}
		catch( StarIOPortException ex )
		{
			throw ex;
		}
	}

	/**
	 * Prints one slip listing only itemsToPrint under the given clerk ID, with the tab's ID and
	 * name at the bottom, in the same build, logo, send order as printTab.
	 */
	public static void printLastTabItems( String clerkID, BestRingTab tab, ArrayList<ShoppingCartItem> itemsToPrint, Context context, String portName, String portSettings, Bitmap bitmapToPrint, ClientProducts clientProducts ) throws StarIOPortException
	{
		try
		{
			ArrayList<Byte> commands = new ArrayList<Byte>();
			ArrayList<String> merchantCopy = new ArrayList<String>();

			merchantCopy = buildPrintLastTabItem( clerkID, tab, itemsToPrint, clientProducts );
			commands = printBitmapImage( commands, bitmapToPrint, true );
			commands = buildLastTabItems( commands, merchantCopy );

			sendCommand(  context, portName, portSettings, commands );
			signatureImage = null;
		}
		catch( StarIOPortException ex )
		{
			throw ex;
		}
	}

	/**
	 * Sends only the single byte that printReceipt places between the merchant and customer
	 * copies, with no text or logo.
	 */
	public static void openCashDrawer( Context context, String portName, String portSettings ) throws StarIOPortException
	{
		try
		{
			ArrayList<Byte> commands = new ArrayList<Byte>();

			commands.addAll( Arrays.asList( (byte)0x07 ) );

			sendCommand(  context, portName, portSettings, commands );

		}
		catch( StarIOPortException ex )
		{
			throw ex;
		}
	}


	/**
	 * Pads textString on the left with spaces so it ends at column stringSize; rightJustify(10,
	 * "$5.00") takes 5 spaces from the 40-space template and returns "     $5.00". Text as long as
	 * stringSize or longer comes back unchanged, not cut. Because padding comes from a fixed
	 * 40-space string, a stringSize above 40 with short text makes substring throw; every caller
	 * here passes 10.
	 */
	private static String rightJustify( int stringSize, String textString )
	{
		int length = 0;
		String value = "                                        ";
		String output = "";

		length = textString.length();
		if ( length < stringSize )
		{
			value = value.substring( 0, stringSize - length );
			output = value + textString;
		}
		else
		{
			output = textString;
		}

		return output;
	}

	/**
	 * Turns buildPrintData's entries into printer commands, choosing settings by position. Every
	 * tail buildPrintData produces (cash, customer credit, merchant credit with or without
	 * signature) has the same entries after Total, so counting from the end finds the same lines:
	 * size-8 is Total, size-6 Items Sold, size-5 the payment line, size-3 ORDER ID and size-2 MAC
	 * Address.
	 */
	private static ArrayList<Byte> buildReceiptCopy( ArrayList<Byte> commandsBuffer, ArrayList<String> printData, boolean  isMerchant, boolean isCredit )
	{
		String  dataLine;
		// The ITEM/PRICE column header sits at index 8 only when the receipt header was added at
		// index 0, giving top 1, and at index 7 otherwise, giving top 0.
		int  top = ( printData.indexOf( "ITEM \t\t     PRICE" + "\r\n" ) == 8 ) ? 1 : 0;

		for ( int  x = 0; x < printData.size(); x++ )
		{
			dataLine = printData.get( x );

			commandsBuffer.addAll( Arrays.asList( (byte)0x1B, (byte)0x44, (byte)0x18, (byte)0x26, (byte)0x00 ) );

			// Line indices here follow the layout buildPrintData produces. The first 7 and the
			// last 6 entries get one setting and the middle entries get the other. Leading indices
			// count from the top, so the optional receipt header in buildPrintData shifts every
			// entry below it down by one, and top moves them to match. Trailing indices count from
			// the end and are not affected by the header.
			if ( ( x >= 0 && x < 7 + top ) || ( x >= ( printData.size() - 6 ) && x < printData.size()  ) )
				commandsBuffer.addAll( Arrays.asList( (byte)0x1B, (byte)0x1D, (byte)0x61, (byte)0x01 ) );
			else
				commandsBuffer.addAll( Arrays.asList( (byte)0x1B, (byte)0x1D, (byte)0x61, (byte)0x00 ) );

			// The first two-byte command goes out before the column header and the Total line, the
			// second before the first item line (Subtotal when the sale has no items) and the
			// Items Sold line; all other lines get neither.
			if ( x == 7 + top || x == printData.size() - 8 )
				commandsBuffer.addAll( Arrays.asList( (byte)0x1B, (byte)0x45 ) );
			else if ( x == 8 + top || x == ( printData.size() - 6 ) )
				commandsBuffer.addAll( Arrays.asList( (byte)0x1B, (byte)0x46 ) );

			// Only the merchant copy of a signed credit sale reaches here with signatureImage set;
			// size-5 is then the card and name line, so the signature bitmap prints just above it.
			if ( isCredit && isMerchant && x == ( printData.size() -5 ) )
				if ( signatureImage != null )
					commandsBuffer.addAll( printBitmapImage( ( new ArrayList<Byte>() ), signatureImage, true ) );


			// size-3 is the ORDER ID line and size-2 the MAC Address line, so the form with
			// parameters 1,1 precedes the order ID and the form with 0,0 precedes the MAC address.
			if ( x == printData.size() - 3 )
				commandsBuffer.addAll( Arrays.asList( (byte)0x1B, (byte)0x69, (byte)0x01, (byte)0x01  ) );
			if ( x == printData.size() - 2 )
				commandsBuffer.addAll( Arrays.asList( (byte)0x1B, (byte)0x69, (byte)0x00, (byte)0x00  ) );

			// getBytes uses the platform default charset; copyArray boxes each byte for the list.
			byte[] temp = dataLine.getBytes();
			Byte[] b = new Byte[temp.length];
			copyArray( temp, b );
			commandsBuffer.addAll( Arrays.asList( b ) );
		}

		commandsBuffer.addAll( Arrays.asList( (byte)0x1B, (byte)0x64, (byte)0x02 ) );

		return  commandsBuffer;
	}

	/**
	 * Same per-line approach as buildReceiptCopy for buildPrintTab's layout, which has no optional
	 * header, so the column header is always index 7. Its tail has nine fixed entries from Total
	 * on: size-9 is Total, size-3 TAB ID, size-2 MAC Address, and the last six, from Total with
	 * Tip on, get the leading-lines setting.
	 */
	private static ArrayList<Byte> buildTabSummary( ArrayList<Byte> commandsBuffer, ArrayList<String> printData )
	{
		String  dataLine;

		for ( int  x = 0; x < printData.size(); x++ )
		{
			dataLine = printData.get( x );

			commandsBuffer.addAll( Arrays.asList( (byte)0x1B, (byte)0x44, (byte)0x18, (byte)0x26, (byte)0x00 ) );

			if ( ( x >= 0 && x < 7 ) || ( x >= ( printData.size() - 6 ) && x < printData.size()  ) )
				commandsBuffer.addAll( Arrays.asList( (byte)0x1B, (byte)0x1D, (byte)0x61, (byte)0x01 ) );
			else
				commandsBuffer.addAll( Arrays.asList( (byte)0x1B, (byte)0x1D, (byte)0x61, (byte)0x00 ) );

			// Unlike buildReceiptCopy, every line other than the column header and Total gets the
			// second command here.
			if ( x == 7 || x == printData.size() - 9 )
				commandsBuffer.addAll( Arrays.asList( (byte)0x1B, (byte)0x45 ) );
			else commandsBuffer.addAll( Arrays.asList( (byte)0x1B, (byte)0x46 ) );

			if ( x == printData.size() - 3 )
				commandsBuffer.addAll( Arrays.asList( (byte)0x1B, (byte)0x69, (byte)0x01, (byte)0x01  ) );
			if ( x == printData.size() - 2 )
				commandsBuffer.addAll( Arrays.asList( (byte)0x1B, (byte)0x69, (byte)0x00, (byte)0x00  ) );

			byte[] temp = dataLine.getBytes();
			Byte[] b = new Byte[temp.length];
			copyArray( temp, b );
			commandsBuffer.addAll( Arrays.asList( b ) );
		}

		commandsBuffer.addAll( Arrays.asList( (byte)0x1B, (byte)0x64, (byte)0x02 ) );

		return  commandsBuffer;
	}


	/**
	 * Per-line commands for buildPrintLastTabItem's layout: index 7 is the column header, and the
	 * fixed five-entry tail (dashes, Items Count, TAB ID, TAB NAME, MERCHANT COPY) all gets the
	 * leading-lines setting, with size-3 the TAB ID line and size-2 the TAB NAME line.
	 */
	private static ArrayList<Byte> buildLastTabItems( ArrayList<Byte> commandsBuffer, ArrayList<String> printData )
	{
		String  dataLine;

		for ( int  x = 0; x < printData.size(); x++ ) {
			dataLine = printData.get(x);

			commandsBuffer.addAll( Arrays.asList((byte) 0x1B, (byte) 0x44, (byte) 0x18, (byte) 0x26, (byte) 0x00));

			if ((x >= 0 && x < 7) || (x >= (printData.size() - 5) && x < printData.size()))
				commandsBuffer.addAll(Arrays.asList((byte) 0x1B, (byte) 0x1D, (byte) 0x61, (byte) 0x01));
			else
				commandsBuffer.addAll(Arrays.asList((byte) 0x1B, (byte) 0x1D, (byte) 0x61, (byte) 0x00));

			if (x == 7)
				commandsBuffer.addAll(Arrays.asList((byte) 0x1B, (byte) 0x45));
			else commandsBuffer.addAll(Arrays.asList((byte) 0x1B, (byte) 0x46));

			if (x == printData.size() - 3)
				commandsBuffer.addAll(Arrays.asList((byte) 0x1B, (byte) 0x69, (byte) 0x01, (byte) 0x01));
			if (x == printData.size() - 2)
				commandsBuffer.addAll(Arrays.asList((byte) 0x1B, (byte) 0x69, (byte) 0x00, (byte) 0x00));

			byte[] temp = dataLine.getBytes();
			Byte[] b = new Byte[temp.length];
			copyArray(temp, b);
			commandsBuffer.addAll(Arrays.asList(b));
		}

		commandsBuffer.addAll( Arrays.asList( (byte)0x1B, (byte)0x64, (byte)0x02 ) );

		return  commandsBuffer;
	}

	/**
	 * Boxes each byte of source into destination; the loop runs over destination's length, so
	 * callers size destination to source.length.
	 */
	private static void copyArray( byte[] source, Byte[] destination )
	{
		int index = 0;

		for ( index = 0; index < destination.length; index++ )
			destination[index] = source[index];
	}

	/**
	 * Unboxes the command list into the array writePort takes; a null element would throw, and the
	 * builders here only add non-null bytes.
	 */
	private static byte[] convertFromListByteArrayTobyteArray( List<Byte> ByteArray )
	{
		byte[] byteArray = new byte[ByteArray.size()];

		for ( int index = 0; index < byteArray.length; index++ )
			byteArray[index] = ByteArray.get( index ).byteValue();

		return byteArray;
	}

	/**
	 * Writes the whole buffer inside a checked block, releasing the port in finally and dropping
	 * release errors. Every StarIOPortException raised here, including the three thrown below, is
	 * caught and rethrown with one of three fixed messages chosen from the underlying error text,
	 * so callers never see the cover, paper or offline messages themselves.
	 */
	private static void sendCommand( Context context, String portName, String portSettings, ArrayList<Byte> byteList ) throws StarIOPortException
	{
		StarIOPort port = null;

		try
		{

			port = StarIOPort.getPort( portName, portSettings, 10000, context );

			try
			{
				Thread.sleep(
						100 );
			} catch ( InterruptedException e )
			{
			}

			// The status from beginCheckedBlock is checked for offline before any bytes are
			// written, so an offline printer receives nothing.
			StarPrinterStatus status = port.beginCheckedBlock();

			if ( true == status.offline )
			{
				throw new StarIOPortException( "A printer is offline" );
			}
			byte[] commandToSendToPrinter = convertFromListByteArrayTobyteArray( byteList );
			port.writePort( commandToSendToPrinter, 0, commandToSendToPrinter.length );

			status = port.endCheckedBlock();

			// After writing, only the first matching condition is reported, in the order cover,
			// paper, offline.
			if ( true == status.coverOpen )
			{
				throw new StarIOPortException( "Printer cover is open" );
			}
			else if ( true == status.receiptPaperEmpty )
			{
				throw new StarIOPortException( "Receipt paper is empty" );
			}
			else if ( true == status.offline )
			{
				throw new StarIOPortException( "Printer is offline" );
			}
		}
		catch( StarIOPortException e )
		{
			// printerName is the last three characters of portName, so a port name ending in 042
			// gives 042; a portName shorter than three characters makes substring throw here.
			String printerName = portName.substring( portName.length() - 3, portName.length() );

			// Network-unreachable errors get a connectivity message, no-route errors add the
			// printer name and a power check, and anything else, including the cover, paper and
			// offline cases above, falls to the generic checklist.
			if ( e.getMessage().contains( "ENETUNREACH (Network is unreachable)" ) )
				throw new StarIOPortException( "\t\tNETWORK UNAVAILABLE\n\nPLEASE CHECK YOUR INTERNET CONNECTIVITY" );
			else
				if ( e.getMessage().contains( "EHOSTUNREACH (No route to host)" ) )
					throw new StarIOPortException( "\t\tCANNOT CONNECT TO PRINTER " + printerName + "\n\nPLEASE CHECK YOUR INTERNET CONNECTIVITY\nPLEASE MAKE SURE THE PRINTER IS TURNED ON" );
				else
					throw new StarIOPortException( "CANNOT CONNECT TO PRINTER " + printerName + "\n PLEASE CHECK THE FOLLOWING:\n\nTHE PRINTER IS TURNED ON\nTHE COVER IS CLOSED\nPRINTER IS NOT OUT OF PAPER" );
		}
		finally
		{
			if ( port != null )
			{
				try
				{
					StarIOPort.releasePort( port );
				}
				catch ( StarIOPortException e )
				{
				}
			}
		}
	}

	/**
	 * Appends a raster image job to _commands and returns the same list: begin-document data, the
	 * bitmap's raster data with 576 passed as width, end-document data, then two CRLFs, with the
	 * document set to feed and full cut at its end. Any exception is printed and swallowed, so
	 * parts appended before the failure stay in the list and the caller goes on to the text.
	 * buildReceiptCopy passes a fresh list for the signature and copies it into its own buffer.
	 */
	public static ArrayList<Byte> printBitmapImage( ArrayList<Byte> _commands, Bitmap bitmapToPrint, boolean compressionEnable )
	{
		byte[]  temp = null;
		Byte[]  b;

		try
		{
			RasterDocument rasterDoc = new RasterDocument( RasterDocument.RasSpeed.Medium, RasterDocument.RasPageEndMode.FeedAndFullCut, RasterDocument.RasPageEndMode.None, RasterDocument.RasTopMargin.Standard, 0, 0, 0 );

			StarBitmap starbitmap = new StarBitmap( bitmapToPrint, true, 576 );

			temp = rasterDoc.BeginDocumentCommandData();
			b = new Byte[temp.length];
			copyArray( temp, b );
			_commands.addAll( Arrays.asList( b ) );

			temp = starbitmap.getImageRasterDataForPrinting( compressionEnable );
			b = new Byte[temp.length];
			copyArray( temp, b );
			_commands.addAll( Arrays.asList( b ) );

			temp = rasterDoc.EndDocumentCommandData();
			b = new Byte[temp.length];
			copyArray( temp, b );
			_commands.addAll( Arrays.asList( b ) );

			temp = ( "\r\n\r\n" ).getBytes();
			b = new Byte[temp.length];
			copyArray( temp, b );
			_commands.addAll( Arrays.asList( b ) );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}

		return _commands;
	}


	/**
	 * Builds one receipt as text entries, one per add call, where an entry may hold several
	 * printed lines. The layout is the optional header (merchant copy only), seven fixed entries
	 * from name to dashes, the column header, one entry per item, subtotal, tax and optional
	 * service fee, then the fixed tail buildReceiptCopy counts from the end. Any exception is
	 * logged and the entries built so far are returned.
	 */
	public static ArrayList<String> buildPrintData( int receiptNumber, BestRingTransaction brt, ClientProducts clientProducts )
	{
		ArrayList<String> _printData = new ArrayList<String>();
		int  i = 0;

		try
		{
			if ( ( clientProducts.getReceiptHeader() != null ) && ( receiptNumber == MERCHANT_COPY ) )
				_printData.add( i++, clientProducts.getReceiptHeader() + "\r\n\r\n" );

			_printData.add( i++, clientProducts.getName() + "\r\n" );
			_printData.add( i++, clientProducts.getReceiptAddress1() + "\r\n" );
			_printData.add( i++, clientProducts.getReceiptAddress2() + "\r\n" );
			_printData.add( i++, clientProducts.getReceiptPhone() + "\r\n\r\n" );

			SimpleDateFormat sdf = new SimpleDateFormat( "MM/dd/yyyy  HH:mm:ss", java.util.Locale.US );
			String date = sdf.format( Calendar.getInstance().getTime() );
			_printData.add( i++, date + "\r\n" );

			_printData.add( i++, "Clerk ID: " + brt.getClerkID() + "\r\n" );
			_printData.add( i++, "------------------------------------------------" + "\r\n" );

			_printData.add( i++, "ITEM \t\t     PRICE"  + "\r\n" );
			ArrayList<ShoppingCartItem> products = brt.getItems();
			for ( ShoppingCartItem product : products )
			{
				String  productStatus = "";

				// Discount statuses print the abbreviated state string and all others the full
				// one.
				if ( ( product.getStatus() == ProductStatus.EMPLOYEE_DISCOUNT ) || ( product.getStatus() == ProductStatus.TAB_DISCOUNT ) )
				   productStatus = product.getAbbrevStateString();
				else
				   productStatus = product.getStateString();

				String itemDescription = product.getProduct().getDescription();
				// Descriptions of 24 characters or more are cut to their first 22, so a
				// 30-character name prints 22 characters while a 23-character name is kept whole.
				if ( itemDescription.length() >= 24  ) itemDescription = itemDescription.substring(0, 22 );
				_printData.add( i++, itemDescription + "\t" + productStatus + "\t" + rightJustify( 10, NumberFormat.getCurrencyInstance( Locale.US ).format( product.getTotalPrice() ) ) + "\r\n" );
			}
			_printData.add( i++, "\t\t----------" + "\nSubtotal\t\t" + rightJustify( 10, NumberFormat.getCurrencyInstance( Locale.US ).format( brt.getSubTotal() ) ) + "\r\n"  );

			if ( brt.isCash() )
			{
				_printData.add( i++, "Tax\t\t" + rightJustify( 10,  NumberFormat.getCurrencyInstance( Locale.US ).format( brt.getTax() ) )  + "\r\n" );
			}
			else
			{
				// Tax and Tips share one entry, and the service fee adds one more; both sit above
				// the tail, so the end-counted positions in buildReceiptCopy stay valid.
				_printData.add( i++, "Tax\t\t" + rightJustify( 10, NumberFormat.getCurrencyInstance( Locale.US ).format( brt.getTax() ) ) + "\r\n" +
					             "Tips\t\t" + rightJustify( 10, NumberFormat.getCurrencyInstance( Locale.US ).format( brt.getTips() ) ) + "\r\n" );
				if  ( brt.getServiceFeePercentage() > 0 )
					_printData.add( i++, "Service Fee " + brt.getServiceFeePercentage() + "\t\t" + rightJustify( 10, NumberFormat.getCurrencyInstance( Locale.US ).format( brt.getServiceFee() ) ) + "\r\n" );
			}

			_printData.add( i++, "------------------------------------------------" + "\r\n" );

			double finalTotal = brt.getTotal();
			_printData.add( i++, "Total \t\t" + rightJustify( 10, NumberFormat.getCurrencyInstance( Locale.US ).format( finalTotal ) ) + "\r\n" );
			_printData.add( i++, "------------------------------------------------" + "\r\n\n" );

			_printData.add( i++, "Items Sold: " + brt.getItems().size() + "\r\n\r\n" );
			String finalStatus;
			if ( brt.isCash() )
				finalStatus = "CASH";
			else finalStatus = "CREDIT";

			// Each branch adds exactly two entries, keeping the tail the same length for cash,
			// customer credit and merchant credit.
			if ( finalStatus.equals( "CASH" ) ) {
				_printData.add(i++, "Account: " + finalStatus + "\r\nChange Due:  " + NumberFormat.getCurrencyInstance( Locale.US ).format( brt.getChangeDue() ) + "\r\n\r\n" );
				_printData.add(i++, "\r\n");
			}
			else
			if ( finalStatus.equals( "CREDIT" ) && ( receiptNumber == CUSTOMER_COPY  ) ) {
				_printData.add( i++, finalStatus + "\r\n" + brt.getEpd().getCardType() + "    " + brt.getEpd().getDisplayNumber() + "\n NAME:  " + brt.getEpd().getLastName() + "  " + brt.getEpd().getFirstName() );
				_printData.add(i++, "\r\n");
			}
			else
			if ( finalStatus.equals( "CREDIT" ) && ( receiptNumber == MERCHANT_COPY  ) ) {
				if ( brt.getSignature() != null ) {
					// Decoded here and read later by buildReceiptCopy when this merchant copy is
					// turned into commands.
					signatureImage = Signature.decodeBase64( brt.getSignature().getImageEncodedBase64() );
					_printData.add( i++, finalStatus + "\r\n" + brt.getEpd().getCardType() + "    " + brt.getEpd().getDisplayNumber() + "\n NAME:  " + brt.getEpd().getLastName() + "  " + brt.getEpd().getFirstName() );
					// The empty entry stands where the unsigned copy has its signature line, so
					// both merchant credit layouts keep the same tail and the card line stays at
					// size-5 for the signature bitmap.
					_printData.add( i++, "" );
				}
				else
				{
					_printData.add( i++, finalStatus + "\r\n" + brt.getEpd().getCardType() + "    " + brt.getEpd().getDisplayNumber() + "\n NAME:  " + brt.getEpd().getLastName() + "  " + brt.getEpd().getFirstName() );
					_printData.add( i++, "\r\n\r\n\r\n Signature: ________________________  \r\n" );
			   }
			}

			_printData.add( i++, "\r\n\r\n ORDER ID:" + brt.getOrderID() + "\r\n\r\n" );
			_printData.add( i++, "MAC Address: " + brt.getDeviceInfo().getMacAddress() + "\r\n\n" );

			if ( receiptNumber == CUSTOMER_COPY )  _printData.add( i++, clientProducts.getReceiptFooter()+ "\r\n\n *** CUSTOMER COPY *** \r\n" );
			else  _printData.add( i++, clientProducts.getReceiptFooter() + "\r\n\n *** MERCHANT COPY *** \r\n" );
		}
		catch ( Exception ex )
		{
			Logger.error(ex);
		}

		return _printData;
	}

	/**
	 * Builds a tab summary with the same top layout as buildPrintData minus the optional header,
	 * taking totals and the item count from the tab and the item list, clerk ID and MAC address
	 * from brt. The nine entries from Total on, with blank tip and signature lines, are the tail
	 * buildTabSummary counts from the end. Errors are logged and a partial list is returned.
	 */
	public static ArrayList<String> buildPrintTab( BestRingTab tab, BestRingTransaction brt, ClientProducts clientProducts  )
	{
		ArrayList<String> _printData = new ArrayList<String>();
		int  i = 0;

		try
		{
			_printData.add( i++, clientProducts.getName() + "\r\n" );
			_printData.add( i++, clientProducts.getReceiptAddress1() + "\r\n" );
			_printData.add( i++, clientProducts.getReceiptAddress2() + "\r\n" );
			_printData.add( i++, clientProducts.getReceiptPhone() + "\r\n\r\n" );

			SimpleDateFormat sdf = new SimpleDateFormat( "MM/dd/yyyy  HH:mm:ss", java.util.Locale.US );
			String date = sdf.format( Calendar.getInstance().getTime() );
			_printData.add( i++, date + "\r\n" );

			_printData.add( i++, "Clerk ID: " + brt.getClerkID() + "\r\n" );
			_printData.add( i++, "------------------------------------------------" + "\r\n" );

			_printData.add( i++, "ITEM \t\t     PRICE"  + "\r\n" );
			ArrayList<ShoppingCartItem> products = brt.getItems();
			for ( ShoppingCartItem product : products )
			{
				String  productStatus = "";

				if ( ( product.getStatus() == ProductStatus.EMPLOYEE_DISCOUNT ) || ( product.getStatus() == ProductStatus.TAB_DISCOUNT ) )
				   productStatus = product.getAbbrevStateString();
				else
				   productStatus = product.getStateString();

				String itemDescription = product.getProduct().getDescription();
				if ( itemDescription.length() >= 24  ) itemDescription = itemDescription.substring(0, 22 );
				_printData.add( i++, itemDescription + "\t" + productStatus + "\t" + rightJustify( 10, NumberFormat.getCurrencyInstance( Locale.US ).format( product.getTotalPrice() ) ) + "\r\n" );
			}
			_printData.add( i++, "\t\t----------" + "\nSubtotal\t\t" + rightJustify( 10, NumberFormat.getCurrencyInstance( Locale.US ).format( tab.getItemsTotal() ) ) + "\r\n"  );

			 _printData.add( i++, "Tax\t\t" + rightJustify( 10, NumberFormat.getCurrencyInstance( Locale.US ).format( tab.getTaxesTotal()) ) + "\r\n" );

			 // The service fee entry sits above the tail, so adding it does not move the
			 // end-counted positions.
			 if  ( tab.getServiceFeePercentage() > 0 )
				_printData.add( i++, "Service Fee " + tab.getServiceFeePercentage() + "\t\t" + rightJustify( 10, NumberFormat.getCurrencyInstance( Locale.US ).format( tab.getServiceFee() ) ) + "\r\n" );


			_printData.add( i++, "------------------------------------------------" + "\r\n" );

			double finalTotal = tab.getGrandTotal();
			_printData.add( i++, "Total \t\t" + rightJustify( 10, NumberFormat.getCurrencyInstance( Locale.US ).format( finalTotal ) ) + "\r\n" );
			_printData.add( i++, "------------------------------------------------" + "\r\n\n" );

			_printData.add( i++, "                     Tip Amount: _______________\r\n\n" );
			_printData.add( i++, "               Total with Tip: ________________\r\n\n\n" );

			_printData.add( i++, "Signature: _____________________________________\r\n\n" );

			_printData.add( i++, "Items Sold: " + tab.getProductsCounter() + "\r\n\r\n" );

			_printData.add( i++, "\r\n\r\n TAB ID: " + tab.getTabID() + "\r\n\r\n" );
			_printData.add( i++, "MAC Address: " + brt.getDeviceInfo().getMacAddress() + "\r\n\n" );

			_printData.add( i++, "*** TAB SUMMARY *** \r\n" );
		}
		catch ( Exception ex )
		{
			Logger.error(ex);
		}

		return _printData;
	}

	/**
	 * Lists only itemsToPrint under the given clerkID, with no totals, and ends with a five-entry
	 * tail closing on a fixed MERCHANT COPY label that buildLastTabItems counts from the end;
	 * errors are logged and a partial list is returned.
	 */
	public static ArrayList<String> buildPrintLastTabItem( String clerkID, BestRingTab tab, ArrayList<ShoppingCartItem> itemsToPrint, ClientProducts clientProducts )
	{
		ArrayList<String> _printData = new ArrayList<String>();
		int  i = 0;

		try
		{
			_printData.add( i++, clientProducts.getName() + "\r\n" );
			_printData.add( i++, clientProducts.getReceiptAddress1() + "\r\n" );
			_printData.add( i++, clientProducts.getReceiptAddress2() + "\r\n" );
			_printData.add( i++, clientProducts.getReceiptPhone() + "\r\n\r\n" );

			SimpleDateFormat sdf = new SimpleDateFormat( "MM/dd/yyyy  HH:mm:ss", java.util.Locale.US );
			String date = sdf.format( Calendar.getInstance().getTime() );
			_printData.add( i++, date + "\r\n" );

			_printData.add( i++, "Clerk ID: " + clerkID + "\r\n" );
			_printData.add( i++, "------------------------------------------------" + "\r\n" );

			_printData.add( i++, "ITEM \t\t     PRICE"  + "\r\n" );

			for ( ShoppingCartItem product : itemsToPrint )
			{
				String  productStatus = "";

				if ( ( product.getStatus() == ProductStatus.EMPLOYEE_DISCOUNT ) || ( product.getStatus() == ProductStatus.TAB_DISCOUNT ) )
				   productStatus = product.getAbbrevStateString();
				else
				   productStatus = product.getStateString();

				String itemDescription = product.getProduct().getDescription();
				if ( itemDescription.length() >= 24  ) itemDescription = itemDescription.substring(0, 22 );
				_printData.add( i++, itemDescription + "\t" + productStatus + "\t" + rightJustify( 10, NumberFormat.getCurrencyInstance( Locale.US ).format( product.getTotalPrice() ) ) + "\r\n" );
			}

			_printData.add( i++, "------------------------------------------------" + "\r\n" );
			_printData.add( i++, "Items Count: " + itemsToPrint.size() + "\r\n\r\n" );
			_printData.add( i++, "\r\n\r\n TAB ID:" + tab.getTabID() + "\r\n\r\n" );
			_printData.add( i++, "TAB NAME: " + tab.getTabName()  + "\r\n\n" );

			_printData.add( i++, "*** MERCHANT COPY ***\r\n" );
		}
		catch ( Exception ex )
		{
			Logger.error(ex);
		}

		return _printData;
	}
}
