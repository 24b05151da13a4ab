package com.brametra.forthcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import java.util.List;

public class MainActivityTest extends AppTest {

  @Test
  public void startsWithItsKeys() {
    for (String title : new String[] {"7", "ENT", "+", "DUP", "STO", "2ND", "DEL", "NEG", "HELP"}) {
      assertNotNull(title, key(title));
    }
  }

  @Test
  public void digitsFillTheInputLineAndEnterPushesIt() {
    press("1", "2", ".", "5", ".");
    assertEquals(List.of(), main());
    press("ENT");
    assertEquals(List.of("12.5"), main());
  }
}
