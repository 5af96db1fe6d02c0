/*
 * Shows one stored payment-terminal receipt read-only in a modal dialog and prints it on save.
 * runModal builds the panel, setData loads the TerminalDocument by id and keeps it in the document
 * field, and showDocument copies its date, operation, status, cashier and body into the fields.
 * doSave prints the body of that same stored document, so setData must run before the dialog is
 * used. If loading fails, runModal shows the error and never opens the dialog.
 */
package kasa.panel.terminal;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import kasa.Design;
import kasa.FiskalUtilities;
import kasa.KasaShare;
import kasa.Pokladnik;
import kasa.TerminalUtilities;
import kasa.WindowDialog;
import kasa.device.TerminalDocument;
import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.TngWaitCursor;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngScrollPane;
import kasa.swing.component.TngTextArea;
import kasa.swing.component.TngTextField;

/*
 * View potvrdenky platobneho terminala, tlac dokladu.
 */
public class PanelPotvrdenkaView extends TngPanel {

    private final GridBagLayout gridBagLayout1 = new GridBagLayout();
    private final TngLabel jLabelCas = new TngLabel();
    private final TngLabel jLabelOperacia = new TngLabel();
    private final TngLabel jLabelPokladnik = new TngLabel();
    private final TngLabel jLabelStav = new TngLabel();
    private final TngTextField jCas = new TngTextField();
    private final TngTextField jOperacia = new TngTextField();
    private final TngTextField jPokladnik = new TngTextField();
    private final TngTextField jStav = new TngTextField();
    private final TngTextArea jDokument = new TngTextArea();
    private final TngScrollPane jScrollPane1 = new TngScrollPane();

    /**
     * Konstruktor.
     */
    public PanelPotvrdenkaView() throws Exception {
        jbInit();
    }

    /*
     * Vizualne komponenty.
     */
    private void jbInit() throws Exception {
        setLayout(gridBagLayout1);
        setTitle(Nat.x("Potvrdenka platobného terminálu"));
        setSize(new Dimension(384, 311));
        jLabelCas.setText(Nat.x("Dátum"));
        jLabelOperacia.setText(Nat.x("Operácia"));
        jLabelPokladnik.setText(Nat.x("Pokladník"));
        jLabelStav.setText(Nat.x("Stav"));
        add(jLabelCas, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 3, 10), 0, 0));
        add(jCas, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));
        add(jLabelOperacia, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
                , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 3, 10), 0, 0));
        add(jOperacia, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));
        add(jLabelPokladnik, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
                , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 3, 10), 0, 0));
        add(jPokladnik, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));
        add(jLabelStav, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0
                , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
        add(jStav, new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // The scroll pane is the only component with vertical weight, so it takes all extra
        // height; it spans both columns, and the empty grid rows between 4 and 10 take no space.
        add(jScrollPane1, new GridBagConstraints(0, 10, 2, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 0, 0, 0), 0, 0));
        jScrollPane1.getViewport().add(jDokument, null);
        // A monospaced font keeps the receipt's fixed-width columns lined up; the current font
        // size is kept.
        jDokument.setFont(new Font("Monospaced", Font.PLAIN, jDokument.getFont().getSize()));
        jDokument.setEditable(false);
        jCas.setReadOnly(true);
        jOperacia.setReadOnly(true);
        jPokladnik.setReadOnly(true);
        jStav.setReadOnly(true);
        // Only the operation field sets a column count; because the other fields fill HORIZONTAL
        // in the same weighted column, this sets the width of the whole value column.
        jOperacia.setColumns(30);
        setOptimalSize();
    }

    /**
     * Tlac dokladu.
     */
    @Override
    public boolean doSave() throws Exception {
        // Prints the body of the document loaded in setData, not the text area, so the printout
        // matches the stored receipt.
        return FiskalUtilities.fiskalPrintText(document.body, 4);
    }

    /**
     * Docasne ulozenie dokumentu.
     */
    private TerminalDocument document;

    /**
     * Zobrazenie udajov.
     */
    private void showDocument() {
        jCas.setText(TngUtilities.dateTimeToStr(document.datetime));
        jDokument.setText(document.body);
        // A receipt with an error is drawn in the warning colour; a null foreground makes Swing
        // fall back to the inherited default colour.
        jDokument.setForeground(document.error == null ? null : Design.COLOR_WARNING);
        jOperacia.setText(document.operation);
        // The status line is assembled from parts, e.g. error null, ac "123", exported false gives
        // "OK, AC: 123, neexportované"; the AC part is left out when ac is null.
        String stav = document.error == null ? "OK" : Nat.x("Chyba: %1", document.error);
        if (document.ac != null)
            stav += ", " + Nat.x("AC: %1", document.ac);
        stav += ", " + (document.exported ? Nat.x("exportované") : Nat.x("neexportované"));
        jStav.setText(stav);
        showPokladnik(document.cashier);
    }

    private void showPokladnik(String login) {
        // Any failure, including a null lookup result that fails at toString, shows "?" and an
        // error, but the rest of the receipt stays displayed.
        try {
            Pokladnik pokladnik = Pokladnik.loadByLogin(KasaShare.connectionLocal, login);
            jPokladnik.setText(pokladnik.toString());
        } catch (Throwable e) {
            jPokladnik.setText("?");
            TngSwing.exceptionShow(new Exception(Nat.x("Chyba pri načítaní mena pokladníka"), e));
        }
    }

    /**
     * Nacitanie udajov.
     */
    private TerminalDocument loadDocument(String documentId) throws Exception {
        // The wait cursor is always switched off in finally; the "no longer exists" exception
        // thrown inside the try is also wrapped, so callers always see the general load error with
        // the real cause attached.
        try {
            TngWaitCursor.setOn();
            TerminalDocument document = TerminalUtilities.loadDocument(documentId);
            if (document == null)
                throw new Exception(Nat.x("Potvrdenka už neexistuje"));
            return document;
        } catch (Throwable e) {
            throw new Exception(Nat.x("Chyba pri načítaní potvrdenky"), e);
        } finally {
            TngWaitCursor.setOff();
        }
    }

    /**
     * Nacitanie dat do view mody.
     */
    private void setData(String documentId) throws Exception {
        document = loadDocument(documentId);
        showDocument();
    }

    /**
     * Modalne zobrazenie panelu.
     */
    public static void runModal(String documentId) {
        // Errors from building the panel or loading the receipt are shown here and the dialog is
        // not opened.
        try {
            PanelPotvrdenkaView p = new PanelPotvrdenkaView();
            p.setData(documentId);
            WindowDialog.runModal(p, 323);
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
        }
    }
}
