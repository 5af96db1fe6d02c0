/*
 * Calls PanelConfigKasa.apply on the PARAMS_PREDAJNA and PARAMS_SETTINGS children of one
 * TngPrmTree and reads the results from globals: KasaShare.config and the Food and Nike statics.
 * The trees are changed between calls, so each block of assertions sees what the last apply wrote.
 */
package kasa.panel.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kasa.Config;
import kasa.KasaShare;
import kasa.library.TngPrmTree;
import kasa.plugin.Food;
import kasa.plugin.Nike;

class PanelConfigKasaTest
{
  @Test
  void limitsFollowCountryUnlessSet()
  {
    TngPrmTree kasa = new TngPrmTree("Kasa");
    TngPrmTree predajna = kasa.getSubParams(KasaShare.PARAMS_PREDAJNA);
    TngPrmTree settings = kasa.getSubParams(KasaShare.PARAMS_SETTINGS);
    Config c = KasaShare.config;

    predajna.setInt("Krajina", Config.KRAJINA_CR);
    predajna.setString("KasaKod", "");
    PanelConfigKasa.apply(predajna, settings);
    assertEquals(Config.KASA_KOD_DEFAULT, c.kasaKod);
    assertEquals(Config.DEF_LIMIT_UCTENKA_CZ, c.limitUctenka);
    assertNull(c.limitUctenkaHotovost);

    predajna.setInt("Krajina", Config.KRAJINA_SR);
    // The text 500,50 uses a decimal comma and is expected to become 500.50, overriding the
    // country's receipt limit. The cash limit, still unset, takes the SK default once the country
    // is SR.
    settings.setString("LimitUctenka", "500,50");
    PanelConfigKasa.apply(predajna, settings);
    assertEquals(new BigDecimal("500.50"), c.limitUctenka);
    assertEquals(Config.DEF_LIMIT_UCTENKA_HOTOVOST_SK, c.limitUctenkaHotovost);
  }

  @Test
  void savedSettingsSwitchPluginsOn()
  {
    TngPrmTree kasa = new TngPrmTree("Kasa");
    TngPrmTree predajna = kasa.getSubParams(KasaShare.PARAMS_PREDAJNA);
    TngPrmTree settings = kasa.getSubParams(KasaShare.PARAMS_SETTINGS);
    PanelConfigKasa.apply(predajna, settings);
    assertFalse(Food.isEnabled());
    assertEquals(Nike.DEF_LIMIT, Nike.limit);

    settings.setBoolean("Food", true);
    settings.setString("FoodJedalen", "J1");
    settings.setString("NikeLimit", null); // emptied field, as saved and loaded back
    PanelConfigKasa.apply(predajna, settings);
    assertTrue(Food.canMenu());
    assertNull(Nike.limit); // emptied = no limit

    // A sub tree that was never filled is applied last, with nothing asserted after it; apply is
    // only expected not to throw on it.
    PanelConfigKasa.apply(predajna, kasa.getSubParams("Prazdne"));
  }
}
