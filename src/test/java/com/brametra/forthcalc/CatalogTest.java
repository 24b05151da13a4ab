/*
 * Evaluates catalog words through an interpreter that MainActivity.createFcl builds over the
 * started activity, all sharing one field stack that run drains after each script. The examples
 * test evaluates each word and its expected text through that same interpreter and compares them
 * within a tolerance set by the decimals the expected text shows. Other tests reach device
 * services through Robolectric shadows (camera torch, audio track, canvas bitmap) and a local HTTP
 * server. The wizard test instead goes through the activity's own keys and EVAL dialog.
 */
package com.brametra.forthcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import com.brametra.fcl.Fcl;
import com.brametra.fcl.FclStack;
import com.brametra.fcl.Transcript;
import com.brametra.fcl.exceptions.InterOpFailed;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The catalog's words, with an interpreter that createFcl builds over the started MainActivity.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CatalogTest extends AppTest {
  /**
   * Every interpreter from fcl() pushes onto this stack, which is how run and the pop calls read
   * what a script left.
   */
  private final FclStack stack = new FclStack();

  private Fcl fcl() {
    // Each call builds a fresh interpreter bound to the activity and to the field stack, writing
    // output to Transcript.STDOUT.
    return MainActivity.createFcl(activity, stack, Transcript.STDOUT, Collections.emptyMap());
  }

  /**
   * Returns the values bottom first, since index size-1 is read first, then cleans the stack so
   * the next script starts empty.
   */
  private List<Double> run(Fcl fcl, String source) {
    fcl.eval(source);
    List<Double> values = new ArrayList<>();
    for (int i = stack.size() - 1; i >= 0; i--) {
      values.add(stack.at(i).doubleValue());
    }
    stack.clean();
    return values;
  }

  /** The examples of the catalog's notes, the word added where the example leaves it out. */
  @Test
  public void catalogExamplesComputeWhatTheNotesSay() {
    String[][] examples = {
        {"256 2log", "8"}, {"1000 10log", "3"}, {"e elog", "1"}, {"256 2 nlog", "8"}, {"e", "2.7182"},
        {"5 n!", "120"}, {"0 n!", "1"}, {"3 1 2 min*", "1"}, {"3 1 2 max*", "3"}, {"3 1 2 asc*", "1 2 3"},
        {"3 1 2 dsc*", "3 2 1"}, {"1 2 3 avg*", "2"}, {"1 2 3 rev*", "3 2 1"}, {"11 3 /mod", "2 3"},
        {"12 26 or", "30"}, {"26 12 and", "8"}, {"0 not", "-1"}, {"20 100 percent", "20"},
        {"100 110 d%", "10"}, {"pi 2 / sin", "1"}, {"pi 2 * cos", "1"}, {"pi 4 / tan", "1"},
        {"1 asin", "pi 2 /"}, {"1 acos", "0"}, {"1 atan", "pi 4 /"}, {"1 sinh", "1.1752"},
        {"1 cosh", "1.5430"}, {"1 tanh", "0.7616"}, {"pi", "3.1416"}, {"1000 4 5 cin1", "1216.65"},
        {"1000 4 5 100 cin2", "1000 2240 3529.6 4870.784 6265.615 7716.24"}, {"1216.6529 4 5 dis", "1000.00"},
        {"10000 19000 3 cagr", "23.8562"}, {"100000 7 5 pmt", "24389.07"}, {"2.5 11 5 iv", "41.67"},
        {"-1000 500 600 700 5 npv*", "625.09"}, {"-1000 500 600 700 irr*", "33.875"},
        {"15 irr-guess ! -1000 500 600 700 irr*", "33.875"}, {"100 tip1", "15"}, {"100 3 tip2", "38.33 5"},
        {"4 2 ri", "1.9608"}, {"400000 4 fire", "120000000"}, {"1 ft>m", "0.3048"}, {"1 in>cm", "2.54"},
        {"1 mi>km", "1.609344"}, {"1 mi>nm", "0.868976"}, {"1 nm>km", "1.852"}, {"1 yd>m", "0.9144"},
        {"1 lb>kg", "0.45359237"}, {"1 oz>g", "28.3495"}, {"180 dg>rd", "pi"}, {"100 c>f", "212"},
        {"1 hp>w", "745.6998"}, {"1 kc>j", "4184"}, {"1 b>pa", "100000"}, {"760 t>pa", "101325"},
    };
    Fcl fcl = fcl();
    for (String[] example : examples) {
      List<Double> actual = run(fcl, example[0]);
      // The expected text goes through the interpreter too, so it can be an expression such as "pi
      // 2 /" and not only a literal.
      List<Double> expected = run(fcl, example[1]);
      String[] shown = example[1].split(" ");
      assertEquals(example[0], expected.size(), actual.size());
      for (int i = 0; i < actual.size(); i++) {
        // to the last digit that the example shows
        String value = shown.length == actual.size() ? shown[i] : "";
        // Tolerance comes from the decimals shown: "2.7182" has four, giving 1e-4, while "8" has
        // no dot and gets 1e-9. When the token count differs from the result count, as "pi 2 /"
        // gives three tokens for one value, the empty string also yields 1e-9.
        int decimals = value.contains(".") ? value.length() - value.indexOf('.') - 1 : 9;
        assertEquals(example[0], expected.get(i), actual.get(i), Math.pow(10, -decimals));
      }
    }
    // Each pair converts there and back, so 7.5 must return within 1e-9.
    String[] conversions = {"ft>m m>ft", "in>cm cm>in", "mi>km km>mi", "mi>nm nm>mi", "km>nm nm>km",
        "yd>m m>yd", "lb>kg kg>lb", "oz>g g>oz", "dg>rd rd>dg", "c>f f>c", "w>hp hp>w", "kc>j j>kc",
        "b>pa pa>b", "pa>t t>pa"};
    for (String there : conversions) {
      assertEquals(there, 7.5, run(fcl, "7.5 " + there).get(0), 1e-9);
    }
    fcl.eval("'ababbc' hist");
    // hist counts each character of the string: 'a' twice, 'b' three times, 'c' once.
    assertEquals("#[ 'a' 2 'b' 3 'c' 1 ]#", stack.pop().toString());
  }

  @Test
  public void torchTurnsTheCameraLedOnAndOff() {
    CameraManager cameras = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
    Fcl fcl = fcl();
    // With no camera registered the word leaves 1; once camera "0" reports a flash unit it leaves
    // 0 and switches that camera's torch mode.
    assertEquals(List.of(1.0), run(fcl, "1 torch"));
    CameraCharacteristics led = ShadowCameraCharacteristics.newCameraCharacteristics();
    shadowOf(led).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
    shadowOf(cameras).addCamera("0", led);
    assertEquals(List.of(0.0), run(fcl, "1 torch"));
    assertTrue(shadowOf(cameras).getTorchMode("0"));
    assertEquals(List.of(0.0), run(fcl, "0 torch"));
    assertFalse(shadowOf(cameras).getTorchMode("0"));
  }

  @Test
  public void tonePlaysASineOfTheFrequencyAndLength() {
    List<byte[]> written = new ArrayList<>();
    // Every buffer written to an AudioTrack is captured, so the first one holds the tone's
    // samples.
    ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.add(data));
    run(fcl(), "441 100 tone");
    byte[] pcm = written.get(0);
    // 100 ms as 4410 samples means 44100 samples a second, two bytes per 16-bit sample.
    assertEquals(2 * 4410, pcm.length);
    int rising = 0;
    for (int i = 1; i < pcm.length / 2; i++) {
      // Samples are little-endian: the high byte is shifted as signed, and the low byte is masked
      // with 0xff so it does not sign-extend.
      short before = (short) ((pcm[2 * i - 1] << 8) | (pcm[2 * i - 2] & 0xff));
      short now = (short) ((pcm[2 * i + 1] << 8) | (pcm[2 * i] & 0xff));
      // Counts negative-to-non-negative crossings, one per period; 441 Hz over 0.1 s is 44.1
      // periods, so 44 full crossings.
      rising += before < 0 && now >= 0 ? 1 : 0;
    }
    assertEquals(44, rising);
  }

  @Test
  public void uptimeAndRnd() {
    Fcl fcl = fcl();
    assertTrue(run(fcl, "uptime").get(0) >= 0);
    double r = run(fcl, "rnd").get(0);
    assertTrue(r >= 0 && r < 1);
  }

  @Test
  public void plotWordsDrawOnTheCanvas() {
    CanvasView canvas = find(activity.findViewById(R.id.transcript_layout), CanvasView.class);
    Fcl fcl = fcl();
    run(fcl, "cls 4294901760 1 paint 100 100 20 circle 4278190335 1 paint 10 10 30 30 rect");
    // (100, 110) lies 10 below the circle's centre, inside radius 20, and (20, 20) lies inside the
    // rect from 10,10 to 30,30; (200, 200) is outside both, so it keeps the colour cls left.
    assertEquals(Color.RED, canvas.bitmap().getPixel(100, 110));
    assertEquals(Color.BLUE, canvas.bitmap().getPixel(20, 20));
    assertEquals(com.brametra.forthcalc.domain.CalculatorView.LCD_COLOR, canvas.bitmap().getPixel(200, 200));
  }

  @Test
  public void httpGetReturnsTheBody() throws Exception {
    // Port 0 lets the system choose a free port, read back below through getAddress().getPort().
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      byte[] body = "hello FCL".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    try {
      Fcl fcl = fcl();
      fcl.eval("'http://127.0.0.1:" + server.getAddress().getPort() + "/' http-get");
      assertEquals("'hello FCL'", stack.pop().toString());
      try {
        // Port 1 is expected to refuse the connection, so the word must throw InterOpFailed; if it
        // returns normally, the AssertionError below fails the test, and finally still stops the
        // server.
        fcl.eval("'http://127.0.0.1:1/' http-get");
      } catch (InterOpFailed expected) {
        return;
      }
      throw new AssertionError("a refused connection must fail");
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void wizardFindsTheShuffleWordsFromTheMainToTheAuxStack() {
    enter("1", "2", "3");
    // The three >aux moves take 3 first, so aux reads 3 2 1 from the bottom, and main is refilled
    // with 1 2 3.
    eval(">aux >aux >aux 1 2 3", 1);
    assertEquals(List.of("3", "2", "1"), aux());
    eval("wzd*", 1);
    // swap turns 1 2 3 into 1 3 2 and rot turns that into 3 2 1, matching aux, so the wizard
    // leaves that word list on main.
    assertEquals(List.of("[ 'swap' 'rot' ]"), main());
    // After dropping the list, aux gains 5 and main holds only 6, which no shuffle can turn into
    // the aux stack, so the wizard reports failure in the transcript.
    eval("drop 5 >aux 6 wzd*", 1);
    activity.findViewById(R.id.show_ts_button).performClick();
    assertTrue(transcript(), transcript().contains("No sequence of shuffle words found"));
  }
}
