package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Billing answers unpaid: the SMS purchase fails (no sms:// in the host), a charge is refused. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChargeTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
        GameHarness.toTitle();
        // Two presses move the title carousel from entry 0 to entry 2, which each test opens with
        // fire.
        GameHarness.key(-2);
        GameHarness.key(-2);
    }

    @AfterClass
    public static void stop() throws Exception {
        GameHarness.stop();
    }

    /** Closes every open form (right soft key) and opens title entry 2, the charge choices. */
    @Before
    public void openCharge() throws Exception {
        // This has no press limit; a form that never closes fails in waitFor's timeout.
        while (GameScreen.instance.getForm() != null) {
            GameHarness.key(-7);
        }
        GameHarness.key(-5);
        GameHarness.waitFor(() -> GameScreen.instance.findForm("banHelp") != null);
    }

    /** The text of the message form once it shows. */
    private static String message() throws Exception {
        GameHarness.waitFor(() -> GameScreen.instance.findForm("msg") != null);
        return text(GameScreen.instance.findForm("msg"));
    }

    /**
     * Depth first through nested forms, this returns the first non-null text, or null when none
     * has one.
     */
    private static String text(FormBase box) {
        for (int i = 0; i < box.itemCount; i++) {
            Item item = box.getItem(i);
            String text = item instanceof FormBase ? text((FormBase) item) : item.text;
            if (text != null) {
                return text;
            }
        }
        return null;
    }

    @Test
    public void a_smsPurchaseEndsInTheFailureMessage() throws Exception {
        GameHarness.press("banHelp", "g:send");
        assertEquals("Ваучер провал", message());
        // The failed purchase sent nothing.
        assertEquals(0, SmsSender.sentCount);
    }

    @Test
    public void b_chargeFromTheZeroBalanceIsRefused() throws Exception {
        GameHarness.press("banHelp", "g:chr1");
        GameHarness.waitFor(() -> GameScreen.instance.findForm("chg1") != null);
        assertEquals("0", GameScreen.instance.findForm("chg1").findItem("ban").text);
        GameHarness.press("chg1", "g:send1");
        assertEquals("Недостаточно средств", message());
    }

    /** The network setting page's CMNET button sends g:cm:1; charging is then refused before any request. */
    @Test
    public void c_cmnetRefusesChargingWithItsMessage() throws Exception {
        // Run on the display thread through waitFor, the lambda returns true at once, so the
        // command is handled exactly once. The CMNET setting stays for later tests, so this test
        // comes last.
        GameHarness.waitFor(() -> {
            GameScreen.instance.handleServerCommand(null, "g:cm:1");
            return true;
        });
        GameHarness.press("banHelp", "g:chr1");
        assertEquals("Пополнение: нужен CMWAP", message());
    }
}
