/*
 * Swing panel shown as a modal dialog that finds an invoice from a typed number or a scanned FAV
 * barcode and loads it into a PpgVratenie for return processing. runModal builds the panel,
 * setData stores the Api and clears the field, and confirming the dialog calls doSave. doSave
 * chooses the id and loadAndValidate checks the invoice type, its age, that it has exactly one
 * delivery note and that it has returnable rows. The loaded object goes back to the caller, or
 * null on cancel or error.
 */
package kasa.plugin;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Date;

import kasa.BarcodeDocument;
import kasa.WindowDialog;
import kasa.device.ReadersListener;
import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.library.api.Api;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.TngWaitCursor;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngTextFieldUpperCase;

/**
 * Find Faktura as object PpgVratenie
 */
public class PanelPpgVratenieFind extends TngPanel implements ReadersListener
{
    private final GridBagLayout gridBagLayout1 = new GridBagLayout();
    private final TngTextFieldUpperCase jFaktc = new TngTextFieldUpperCase(12);
    private final TngLabel jLabelFaktc = new TngLabel();
    
    private Api api;
    private String id;
    /**
     * True only from a successful scan until the end of the next doSave; it decides whether id
     * comes from the barcode or from the text field.
     */
    private boolean idIsXx;
    
    public PanelPpgVratenieFind() throws Exception
    {
        jbInit();
    }
    
    private void jbInit() throws Exception
    {
        setLayout(gridBagLayout1);
        setTitle(Nat.x("Vyhľadanie faktúry pre PPG vrátenie"));
        
        jLabelFaktc.setText(Nat.x("Číslo faktúry"));
        add(jLabelFaktc, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(3, 0, 0, 10), 0, 0));
        add(jFaktc, new GridBagConstraints(1, 0, 3, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        jFaktc.setColumns(14);
        
        setOptimalSize();
    }
    
    /**
     * Filled by loadAndValidate and handed to the caller by runModal once the dialog is confirmed.
     */
    private final PpgVratenie fa = new PpgVratenie();
    
    private void setData(Api api)
    {
        this.api = api;
        
        jFaktc.setEmpty(); 
    }
    
    @Override
    public void codeReaded(String code, boolean isBarcode)
    {
        if (isBarcode)
        {
            BarcodeDocument bd = BarcodeDocument.createFromBarcode(code);
            
            if (bd != null && bd.isModuleFav())
            {
                id = bd.id;
                idIsXx = true;
                
                // The field is cleared so it does not show a stale typed number next to the
                // scanned id.
                jFaktc.setEmpty();
                
                dlgOkAction();
                return;
            }
        }

        // Reached for keyboard-reader input and for any barcode that is not a FAV document; the
        // field is left unchanged.
        TngSwing.msgWarning(Nat.x("V tomto okne je možné použiť len čiarový kód dokumentu FAV"));
    }    

    @Override
    public boolean doSave() throws Exception
    {
        try
        {
            // A scanned id takes priority and the text field is ignored.
            if (!idIsXx)
                id = jFaktc.getTextTrimOrNull();
            
            if (id == null)
                return TngSwing.msgNovalid(Nat.x("Zadajte číslo faktúry alebo naskenujte čarový kód faktúry"), jFaktc);
            
            if (!loadAndValidate())
                return false;
            
            return true;
        }
        finally
        {
            // Resetting in finally means a later typed entry is not treated as a scan, even when
            // validation fails or throws.
            idIsXx = false;
        }
    }
    
    private boolean loadAndValidate() throws Exception
    {
        try
        {
            TngWaitCursor.setOn();

            // The scan flag is passed on, and it also picks which not-found message is shown
            // below.
            fa.load(api, id, idIsXx);
            
            if (!fa.exists)
            {
                if (idIsXx)
                    return TngSwing.msgNovalid(Nat.x("Faktúra %1 neexistuje", id), jFaktc);
                
                return TngSwing.msgNovalid(Nat.x("Neexistuje faktúra s číslom %1 pre druh faktúry %2", id, fa.cfgDf), jFaktc);
            }
            
            String faktura = fa.df + "/" + fa.faktc;
            
            // Even an invoice that loaded must have exactly the configured invoice type.
            if (!fa.cfgDf.equals(fa.df))
                return TngSwing.msgNovalid(Nat.x("Faktúra %1 nemá druh faktúry %2, ktorý je povolený pre vrátenie", faktura, fa.cfgDf), jFaktc);
            
            // The day count between today and the issue date must not exceed cfgMaxDays: with a
            // maximum of 30, 30 days passes and 31 is rejected.
            int days = TngUtilities.dateDifferenceDays(new Date(), fa.vystavene);
            
            if (days > fa.cfgMaxDays)
                return TngSwing.msgNovalid(Nat.x("Faktúra %1 bola vystavená dňa %2, teda pred %3 dňami pričom povolené je max. %4 dní", faktura, TngUtilities.dateToStr(fa.vystavene), days, fa.cfgMaxDays), jFaktc);

            if (fa.dlcount == 0)
                return TngSwing.msgNovalid(Nat.x("Faktúra %1 nemá žiaden dodací list", faktura), jFaktc);
                        
            if (fa.dlcount > 1)
                return TngSwing.msgNovalid(Nat.x("Faktúra %1 má viac ako jeden dodací list", faktura), jFaktc);
            
            if (fa.dl == null)
                return TngSwing.msgNovalid(Nat.x("Faktúra %1 obsahuje neexistujúci dodací list", faktura), jFaktc);
                        
            // Rows are loaded only after every header check has passed.
            fa.loadRows(api);
            
            if (fa.rows.isEmpty())
                return TngSwing.msgNovalid(Nat.x("Faktúra %1 nemá v dodacom liste %2 žiaden riadok vhodný na vrátenie", faktura, fa.dl), jFaktc);
            
            return true;
        }
        finally
        {
            // Runs on every return path, including the early validation failures, so the wait
            // cursor is never left on.
            TngWaitCursor.setOff();
        }
    }

    public static PpgVratenie runModal(Api api)
    {
        try
        {
            PanelPpgVratenieFind p = new PanelPpgVratenieFind();
            p.setData(api);
            
            // A false result means the dialog was closed without confirming, so no invoice is
            // returned.
            if (!WindowDialog.runModal(p, 19))
                return null;
            
            return p.fa;
        }
        catch (Throwable e)
        {
            TngSwing.exceptionShow(e);
            return null;
        }
    }
}
