/*
 * Changes the document-level percentage discount and note, using the shared form without the item
 * line. doSave reuses PanelZlava.checkZlava. A note is demanded only when configured and when
 * isZlavaChanged reports a different discount. getZlava and getPoznamka hold the accepted values
 * after doSave.
 */
package kasa.panel;

import java.math.BigDecimal;

import kasa.KasaShare;
import kasa.Voucher;
import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.swing.TngSwing;

/**
 * Zmena dokladovej zľavy v percentách
 */
public class PanelZlavaDoklad extends PanelZlavaBase
{
  private Voucher voucher;
  private BigDecimal zlava;
  private String poznamka;


  public PanelZlavaDoklad ()
  {
    super(Nat.x("Zľava na doklad"), false);
  }


  public void setData (Voucher voucher)
  {
    this.voucher = voucher;
    jZlava.setBigDecimal(voucher.getZlava());
    jPoznamka.setText(voucher.poznamka);
  }


  @Override
  public boolean doSave () throws Exception
  {
    BigDecimal z = jZlava.getBigDecimal();
    String h = PanelZlava.checkZlava(z);
    if (h != null)
      return TngSwing.msgNovalid(h, jZlava);
    String p = TngUtilities.emptyToNull(jPoznamka.getText().trim());
    if (p == null && KasaShare.config.povinnaPoznamkaPriZlave && voucher.isZlavaChanged(z))
      return TngSwing.msgNovalid(Nat.x("Doklad so zmenenou zľavou musí mať zadanú poznámku"), jPoznamka);
    // The fields are set only after every check passes, so a refused save leaves the earlier
    // values in place.
    zlava = z;
    poznamka = p;
    return true;
  }


  public BigDecimal getZlava ()
  {
    return zlava;
  }


  public String getPoznamka ()
  {
    return poznamka;
  }

}
