package com.garbevia.bestring.printing;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.garbevia.bestring.R;
import com.garbevia.bestring.app.BestRingApp;
import com.garbevia.bestring.activities.PrinterSetupActivity;
import com.garbevia.bestring.activities.TabHomeActivity;
import com.garbevia.bestring.datamodel.LoginInfo;
import com.garbevia.bestring.datamodel.ShoppingCart;
import com.garbevia.bestring.datamodel.ShoppingCartItem;
import com.garbevia.bestring.utilities.CupsPrinterUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

/** Kitchen and bar printers: Debian's ippeveprinter on loopback, taking raw data as its default format. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BestRingApp.class)
public class KitchenBarPrintingTest {

    private final List<Process> started = new ArrayList<>();
    private File dir;

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("ipp").toFile();
        File conf = new File(dir, "raw.conf");
        Files.writeString(conf.toPath(), "ATTR mimeMediaType document-format-default application/vnd.cups-raw\n"
                + "ATTR mimeMediaType document-format-supported application/vnd.cups-raw\n");
        start("dbus-daemon", "--session", "--nofork", "--address=unix:path=" + dir + "/bus");
    }

    @After
    public void tearDown() {
        for (Process p : started) p.destroy();
    }

    private void start(String... command) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File(dir, command[0] + started.size() + ".log"));
        pb.environment().put("DBUS_SYSTEM_BUS_ADDRESS", "unix:path=" + dir + "/bus");
        started.add(pb.start());
        Thread.sleep(300);
    }

    /** Starts an IPP printer on a free loopback port; gives its URL. */
    private String printer(String name) throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        File spool = new File(dir, name);
        spool.mkdir();
        start("ippeveprinter", "-n", "localhost", "-p", "" + port, "-r", "off", "-a", dir + "/raw.conf", "-k", "-d", spool.getPath(), name);
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return "http://127.0.0.1:" + port + "/ipp/print";
            } catch (Exception e) {
                if (i > 100) throw e;
                Thread.sleep(100);
            }
        }
    }

    private static byte[] job(File spool) throws Exception {
        File[] jobs = spool.listFiles();
        assertTrue(jobs != null && jobs.length == 1);
        return Files.readAllBytes(jobs[0].toPath());
    }

    /** Enters the printer's URL and model in the setup screen's CUPS printer dialog. */
    private static void setUpPrinter(PrinterSetupActivity activity, int button, String url, int model) {
        activity.findViewById(button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.cupsPrinterUrl)).setText(url);
        ((RadioGroup) dialog.findViewById(R.id.cupsPrinterModelRG)).check(model);
        dialog.findViewById(R.id.cupsSaveButton).performClick();
    }

    @Test
    public void saleSendsOneJobToTheKitchenAndOneToTheBar() throws Exception {
        PrinterSetupActivity activity = Robolectric.buildActivity(PrinterSetupActivity.class).setup().get();
        setUpPrinter(activity, R.id.setupKitchenPrinter, printer("kitchen"), R.id.cupsModelSTAR);
        setUpPrinter(activity, R.id.setupBarPrinter, printer("bar"), R.id.cupsModelSIIE);

        assertTrue(CupsPrinterUtilities.printKitchenAndBarReceipts(activity, Sales.sale(activity)).timeout(60, java.util.concurrent.TimeUnit.SECONDS).toBlocking().first());
        Thread.sleep(500);
        byte[] kitchen = job(new File(dir, "kitchen")), bar = job(new File(dir, "bar"));
        assertArrayEquals(new byte[]{0x1b, '*', 'r', 'R'}, java.util.Arrays.copyOf(kitchen, 4));
        assertArrayEquals(new byte[]{0x1d, 'v', '0', 0}, java.util.Arrays.copyOf(bar, 4));
    }

    @Test
    public void newNamedTabSendsItsCartToTheKitchenAndTheBar() throws Exception {
        PrinterSetupActivity setup = Robolectric.buildActivity(PrinterSetupActivity.class).setup().get();
        setUpPrinter(setup, R.id.setupKitchenPrinter, printer("kitchen"), R.id.cupsModelSTAR);
        setUpPrinter(setup, R.id.setupBarPrinter, printer("bar"), R.id.cupsModelSIIE);
        LoginInfo.setClientName(setup, "Main Bar");
        ShoppingCart cart = ShoppingCart.getInstance();
        cart.clear();
        for (ShoppingCartItem item : Sales.items()) cart.addProductItem(item.getProduct());
        Sales.menu();

        TabHomeActivity home = Robolectric.buildActivity(TabHomeActivity.class).setup().get();
        home.findViewById(R.id.BestRingTabCreateButton).performClick();
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.singleFieldEntry)).setText("Zed");
        name.findViewById(R.id.singleFieldOKButton).performClick();
        assertTrue(home.isFinishing());
        File kitchen = new File(dir, "kitchen"), bar = new File(dir, "bar");
        Sales.await(() -> kitchen.list().length + bar.list().length == 2);
        assertArrayEquals(new byte[]{0x1b, '*', 'r', 'R'}, java.util.Arrays.copyOf(job(kitchen), 4));
        assertArrayEquals(new byte[]{0x1d, 'v', '0', 0}, java.util.Arrays.copyOf(job(bar), 4));
    }
}
