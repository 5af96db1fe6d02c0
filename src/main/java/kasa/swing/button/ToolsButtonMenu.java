package kasa.swing.button;

import java.awt.Color;

import javax.swing.SwingConstants;

/**
 * Tlačidlo hlavného menu: ikona nad textom, vybrané tlačidlo je zvýraznené; otvára kartu cardName
 */
@SuppressWarnings("serial")
public class ToolsButtonMenu extends ToolsButtonDefault
{
  private static final Color SELECTED = new Color(255, 214, 120);

  private String cardName;
  private Color background;

  public ToolsButtonMenu()
  {
    setVerticalTextPosition(SwingConstants.BOTTOM);
    setHorizontalTextPosition(SwingConstants.CENTER);
  }

  /** Názov karty v CardLayout, null = tlačidlo kartu nemá */
  public void setCardName(String cardName)
  {
    this.cardName = cardName;
  }

  public String getCardName()
  {
    return cardName;
  }

  @Override
  public void setSelected(boolean selected)
  {
    if (selected != isSelected()) {
      if (selected) {
        background = getBackground();
        setBackground(SELECTED);
      } else {
        setBackground(background);
      }
    }
    super.setSelected(selected);
  }
}
