/*
 * Holds a fixed set of 54 descriptors for the columns of a company record, each with a column
 * name, a label, a visibility flag and a loaded value. The order of the array is the display
 * order. The order and visibility can be changed, saved into a TngPrmTree with one subtree per
 * column name, and restored from one. loadVisibleValues copies the visible items in their current
 * order and fills them from the matching FIRMY row over KasaShare.connectionLocal. createDefault
 * rebuilds the array and is called by both the constructor and loadFromParams, so loading always
 * starts from the defaults.
 */
package kasa;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import kasa.library.Nat;
import kasa.library.TngConnection;
import kasa.library.TngPrmTree;

public class FirmaInfo
{
	/**
	 * createDefault and loadFromParams replace this array as a whole, so an array taken earlier
	 * from getItems does not see later loads.
	 */
	private Item[] items;

	public FirmaInfo()
	{
		createDefault();
	}

	public int count()
	{
		return items.length;
	}

	public Item getItem(int index)
	{
		return items[index];
	}

	public Item[] getItems()
	{
		return items;
	}

	/**
	 * Swaps the two entries rather than shifting the ones between them: with A,B,C,
	 * changePosition(0,2) gives C,B,A. An index out of range returns false, and equal indexes
	 * return true with no change.
	 */
	public boolean changePosition(int oldPosition,int newPosition)
	{
		if (oldPosition < 0 || oldPosition >= items.length) return false;
		if (newPosition < 0 || newPosition >= items.length) return false;
		if (oldPosition == newPosition) return true;

		Item c = items[newPosition];
		items[newPosition] = items[oldPosition];
		items[oldPosition] = c;
		return true;
	}

	public void setVisibleAll(boolean visible)
	{
		for (int i = 0; i < items.length; i++) items[i].visible = visible;
	}

	public boolean isAnyVisible()
	{
		for (int i = 0; i < items.length; i++)
		{
			if (items[i].visible) return true;
		}
		return false;
	}

	public void saveToParams(TngPrmTree params)
	{
		// Clearing first leaves only the current items in the tree. Each item then gets a subtree
		// named by its column name, with a position that starts at 1.
		params.clear();
		for (int i = 0; i < items.length; i++) saveItemToParams(params,items[i],i);
	}

	private void saveItemToParams(TngPrmTree params,Item item,int pozicia)
	{
		TngPrmTree p = params.getSubParams(item.name);
		p.setBoolean("Zobrazit",item.visible);
		p.setInt("Pozicia",pozicia + 1);
	}

	public void loadFromParams(TngPrmTree params)
	{
		// Each item claims slot (stored position - 1). A missing position reads as 0 and becomes
		// -1, so it counts as bad, as does a position out of range or a slot already taken. Bad
		// items keep their default order and fill the empty slots from left to right. With three
		// items, where A and B both store 2 and C stores 0: A takes slot 1, B and C are bad, and
		// the result is B,A,C.
		createDefault();

		int count = items.length;
		Item[] newItems = new Item[count];
		Item[] badItems = new Item[count];
		int bads = 0;

		for (int i = 0; i < count; i++)
		{
			int position = loadItemFromParam(params,items[i]) - 1;
			if (position >= 0 && position < count && newItems[position] == null)
			{
				newItems[position] = items[i];
			}
			else
			{
				badItems[bads++] = items[i];
			}
		}

		// The counter is reused as a read index. Each item either fills one slot or becomes bad,
		// so there are exactly as many empty slots as bad items.
		bads = 0;
		for (int i = 0; i < count; i++)
		{
			if (newItems[i] == null) newItems[i] = badItems[bads++];
		}

		items = newItems;
	}

	private int loadItemFromParam(TngPrmTree params,Item item)
	{
		TngPrmTree p = params.getSubParams(item.name);

		// When a key is missing, the visibility comes from the default and the position comes back
		// as 0.
		item.visible = p.getBoolean("Zobrazit",item.visible);
		int position = p.getInt("Pozicia",0);

		return position;
	}

	/**
	 * Returns copies, so the values never land on the configured items. If no row matches, every
	 * value stays "?". Only the first matching row is used. Errors from preparing or running the
	 * query propagate, and the statement is closed in either case.
	 */
	public List<Item> loadVisibleValues(String firmaPobocka) throws Exception
	{
		ArrayList<Item> loaded = new ArrayList<>();

		for (int i = 0; i < items.length; i++)
		{
			Item item = items[i];
			if (item.visible) loaded.add(item.duplicateWithUnknownValue());
		}

		TngConnection connection = KasaShare.connectionLocal;

		PreparedStatement st = null;
		try
		{
			String select = "SELECT * FROM FIRMY WHERE xx=?";
			st = connection.prepareStatement(select);
			st.setString(1,firmaPobocka);

			ResultSet rs = connection.executeQuery(st);
			if (rs.next())
			{
				for (int i = 0; i < loaded.size(); i++)
				{
					setValueFromResultSet(loaded.get(i),rs);
				}
			}
			return loaded;
		}
		finally
		{
			connection.close(st);
		}
	}

	private void setValueFromResultSet(Item item,ResultSet rs)
	{
		try
		{
			// The column is looked up by the item's name. SQL NULL becomes an empty string, and
			// any exception, such as a column that is not in the row, becomes "!".
			Object o = rs.getObject(item.name);
			if (o == null)
			{
				item.value = "";
			}
			else
			{
				item.value = o.toString();
			}
		}
		catch (Exception e)
		{
			item.value = "!";
		}
	}

	public void createDefault()
	{
		// Every one of the 54 indexes is assigned once, and the index order here is the default
		// display order used by loadFromParams.
		items = new Item[54];
		items[0] = new Item("firma",Nat.x("Firma"),true);
		items[1] = new Item("pobocka",Nat.x("Pobočka"),true);
		items[2] = new Item("nazov1",Nat.x("Názov 1"),true);
		items[3] = new Item("nazov2",Nat.x("Názov 2"),true);
		items[4] = new Item("ico",Nat.x("IČO"),true);
		items[6] = new Item("icdph",Nat.x("IČ DPH"),false);
		items[5] = new Item("dicdu",Nat.x("DIČ pre DÚ"),false);
		items[7] = new Item("danurad",Nat.x("Daňový úrad"),false);
		items[8] = new Item("do",Nat.x("Obchodný vzťah"),false);
		items[9] = new Item("f",Nat.x("Právna forma"),false);
		items[10] = new Item("druh_statu",Nat.x("Druh štátu"),false);
		items[11] = new Item("register",Nat.x("Obchodný register"),false);
		items[12] = new Item("kluc1",Nat.x("Kľúč 1"),false);
		items[13] = new Item("kluc2",Nat.x("Kľúč 2"),false);
		items[14] = new Item("kluc3",Nat.x("Kľúč 3"),false);
		items[15] = new Item("ulica",Nat.x("Ulica"),true);
		items[16] = new Item("psc",Nat.x("PSČ"),true);
		items[17] = new Item("mesto",Nat.x("Mesto"),true);
		items[18] = new Item("stat",Nat.x("Štát"),false);
		items[19] = new Item("okres",Nat.x("Okres"),false);
		items[20] = new Item("kraj",Nat.x("Kraj"),false);
		items[21] = new Item("telefon",Nat.x("Telefón"),true);
		items[22] = new Item("fax",Nat.x("Fax"),false);
		items[23] = new Item("email",Nat.x("Email"),true);
		items[24] = new Item("lieh_dp",Nat.x("Lieh distribútor/predajca"),false);
		items[25] = new Item("lieh_evc",Nat.x("Lieh EVČ"),false);
		items[26] = new Item("lieh_idd",Nat.x("Lieh IDD"),false);
		items[27] = new Item("zlavapr",Nat.x("Zľava príjem"),false);
		items[28] = new Item("perioda_fap",Nat.x("Perióda fakturácie"),false);
		items[29] = new Item("rozdiel_max_fap",Nat.x("Maximálny rozdiel za faktúru"),false);
		items[30] = new Item("rozdiel_max_pr",Nat.x("Maximálny rozdiel za dodací list"),false);
		items[31] = new Item("dnis",Nat.x("Splatnosť v dňoch"),true);
		items[32] = new Item("zlavatyp",Nat.x("Typ zľavy"),false);
		items[33] = new Item("zlava",Nat.x("Zľava predaj"),false);
		items[34] = new Item("penale",Nat.x("Penále"),false);
		items[35] = new Item("spuhrady",Nat.x("Spôsob úhrady faktúry"),false);
		items[36] = new Item("skalias",Nat.x("Alternatívne názvy tovarov"),false);
		items[37] = new Item("odbskup",Nat.x("Odberateľská skupina"),true);
		items[38] = new Item("censkup",Nat.x("Cenová skupina"),true);
		items[39] = new Item("trasa",Nat.x("Rozvozná trasa"),false);
		items[40] = new Item("obchzast",Nat.x("Obchodný zástupca"),false);
		items[41] = new Item("default_dl",Nat.x("Druh dodacieho listu"),false);
		items[42] = new Item("default_df",Nat.x("Druh vydanej faktúry"),false);
		items[43] = new Item("c_kodbuctu",Nat.x("Bankový účet pre vydané faktúry"),false);
		items[44] = new Item("ss",Nat.x("Špecifický symbol"),false);
		items[45] = new Item("evidcis",Nat.x("Naše evidenčné číslo"),false);
		items[46] = new Item("dl_poradie",Nat.x("Usporiadanie dodacieho listu"),false);
		items[47] = new Item("saldo_kon",Nat.x("Kontrola stavu pohľadávok pri predaji"),false);
		items[48] = new Item("saldo_max",Nat.x("Limit pohľadávok pri predaji"),false);
		items[49] = new Item("saldo_mail",Nat.x("Email pohľadávok po splatnosti"),false);
		items[50] = new Item("default_hd",Nat.x("Zakázať zjednodušený daňový doklad"),false);
		items[51] = new Item("adresa",Nat.x("Adresa pre zaslanie faktúry"),false);
		items[52] = new Item("poznamka",Nat.x("Poznámka"),true);
		items[53] = new Item("neaktivna",Nat.x("Neaktívna"),false);
	}

	public static class Item
	{
		/**
		 * Used both as the column label read from FIRMY and as the name of the item's subtree in
		 * the params.
		 */
		private final String name;
		public final String label;
		public boolean visible;
		public String value;

		public Item(String name,String label,boolean visible)
		{
			this.name = name;
			this.label = label;
			this.visible = visible;
		}

		/**
		 * Keeps name, label and visibility; "?" marks a value that is not loaded yet.
		 */
		private Item duplicateWithUnknownValue()
		{
			Item item = new Item(name,label,visible);
			item.value = "?";
			return item;
		}

		@Override
		public String toString()
		{
			return label;
		}
	}
}
