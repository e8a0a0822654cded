/*
 * Shows one button per client listed in a per-client-code menu file in the app's private storage,
 * and opens the product menu for the client the user picks. On create it fills the header, reads
 * the whole file into a string and takes each Client entry inside the ClientList tag as a grid
 * button through ClientMenuButtonAdapter. A tap stores the button's text as the client name in
 * LoginInfo and then starts ProductMenuActivity with request code 1. When that screen comes back
 * RESULT_CANCELED with an exception class name, onActivityResult turns it into an alert.
 */
package com.garbevia.bestring.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.garbevia.bestring.R;
import com.garbevia.bestring.adapters.ClientMenuButtonAdapter;
import com.garbevia.bestring.datamodel.LoginInfo;
import com.garbevia.bestring.holdr.Holdr_ActivityMenulist;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.bestring.utilities.Logger;
import com.garbevia.bestring.utilities.RFIDUtilities;
import com.garbevia.bestring.utilities.XMLParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class ClientMenuActivity extends BestRingActivity implements Holdr_ActivityMenulist.Listener
{
    Holdr_ActivityMenulist holdr;
    /**
     * Read again on every resume so it follows the RFID setting after the user returns from
     * another screen.
     */
    private boolean externalRfidEnabled = false;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menulist);

        holdr = new Holdr_ActivityMenulist(findViewById(android.R.id.content));
        // The holder's listener sends the logout button to onLogoutButtonClick.
        holdr.setListener(this);

        setHeader();
        // Both helpers look up views, so they must run after setContentView.
        buildMenuList();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    public void onResume()
    {
        super.onResume();
        externalRfidEnabled = RFIDUtilities.isExternalRFIDEnabled();

    }

    private void buildMenuList()
    {
        // The name comes from the client code: client code ABC gives menulist_ABC.xml in the
        // directory that getFileStreamPath resolves.
        File fe = getFileStreamPath("menulist_" + LoginInfo.getClientCode(this) + ".xml");

    // Read in file contents
        Logger.debug(fe.getAbsolutePath());
        StringBuilder mlSB = new StringBuilder();
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new FileReader(fe));
            String line;
            while ((line = reader.readLine()) != null)
            {
                // readLine drops line terminators, so each line gets a newline back to keep the
                // file's layout.
                mlSB.append(line + "\n");
            }
        } catch (IOException e)
        {
            Logger.errorNotify(e);

            // Report the error to the caller and close this activity
            Intent i = new Intent().putExtra("exception", e.getClass().toString());
            // Returns the exception's class name in the "exception" extra, the same convention
            // onActivityResult reads from the product menu.
            setResult(android.app.Activity.RESULT_CANCELED, i);
            finish();
        } finally
        {
            try
            {
                // The reader is still null when the FileReader constructor threw (for example, a
                // missing file), so close only runs when the file was opened.
                if (reader != null) reader.close();
            } catch (IOException e)
            {
                Logger.errorNotify(e);
            }
        }
        // finish() only schedules the close, so parsing still runs on whatever text was read,
        // which may be none.
        String mlString = mlSB.toString();

        // Parse clients from menulist
        XMLParser parser = XMLParser.getInstance();
        String cListString = parser.getTagValue("ClientList", mlString, true);
        ArrayList<String> cList = parser.getTagValues("Client", cListString, true);

        // If we have no menu file or cannot load menu, notify user in toast
        if (cList != null)
        {
            // Each string in cList becomes one button in the grid.
            holdr.menuButtonGV.setAdapter(new ClientMenuButtonAdapter(this, cList));
            holdr.menuButtonGV.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                public void onItemClick(
                  AdapterView<?> parent, 
                  View view, 
                  int position, 
                  long id) 
                
                { 
                    // Request code 1 matches the only code that onActivityResult handles.
                    Intent i = new Intent(ClientMenuActivity.this, ProductMenuActivity.class);
                    //set selected client name
                    LoginInfo.setClientName( ClientMenuActivity.this, ((TextView)view.findViewById(R.id.menuButton)).getText().toString());
                    //start new intent
                    ClientMenuActivity.this.startActivityForResult(i,1);
                }
            });
        } else
        {
            Toast.makeText(this, R.string.error_no_menus_for_client_code, Toast.LENGTH_LONG).show();
        }

    }

    public void onLogoutButtonClick(Button logoutButton)
    {
        this.finish();
    }

    /**
     * Handles the result of the product menu activity and reports its errors.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        // Only the product menu launch from the grid uses request code 1.
        if (requestCode == 1)
        {
            Logger.debug("Result Code :"+resultCode );
            if (resultCode == android.app.Activity.RESULT_OK)
            {

            } else if (resultCode == android.app.Activity.RESULT_CANCELED)
            {
                if(data != null)
                {
                    String exceptionClassName = data.getStringExtra("exception");
                    
                    // Matching is by substring because Class.toString prefixes "class ". For
                    // example, "class java.lang.NumberFormatException" contains
                    // "NumberFormatException".
                    if(exceptionClassName.indexOf("NumberFormatException") > -1)
                    {
                        GeneralUtilities.showOKAlert(this, "Product XML File has missing SKUs", "Error Launching Product Menu");
                    }else if(exceptionClassName.indexOf("FileNotFoundException") > -1)
                    {
                        GeneralUtilities.showOKAlert(this, "Product FILE NOT FOUND.", "Error Launching Product Menu");
                    }else if(exceptionClassName.indexOf("NullPointerException") > -1)
                    {
                        GeneralUtilities.showOKAlert(this, "Check Product File, something is missing or duplicated.", "Error Launching Product Menu");
                    }else
                    {
                        Logger.debug(exceptionClassName);
                        GeneralUtilities.showOKAlert(this, "Check Product File, UNKNOWN ERROR.", "Error Launching Product Menu");
                    }
                }
            }
        }
    }

    private void setHeader()
    {
        TextView tv = (TextView) findViewById(R.id.menuHeader);
        // For example, client code ABC and clerk 42 give the header "ABC - 42".
        tv.setText(LoginInfo.getClientCode(this) + " - " + LoginInfo.getClerkID(this));
    }
}
