/*
 * Models a configurable shortcut button with a key sequence, a label, one of three type
 * characters, a colour and a list of HotkeyCommand entries. The constructor checks the keys and
 * the type, and addItem limits which commands each type accepts. For the V type,
 * getVzorkovnikItems turns the commands into a list of tovary codes. It combines direct codes with
 * SQL filter fragments into one query. check looks up each referenced product code through
 * getNazovTovaruOrError and stores whether any lookup failed in the errors flag.
 */
package kasa;

import java.awt.Color;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kasa.library.Filter;
import kasa.library.Nat;
import kasa.library.TngConnection;
import kasa.library.TngUtilities;
import kasa.swing.Buttonable;

public class Hotkey implements Buttonable
{
	public static final char TYPE_MENU = 'M';
	public static final char TYPE_PRIKAZY = 'P';
	public static final char TYPE_VZORKOVNIK = 'V';

	private static final Color COLOR_DEFAULT = Color.ORANGE;

	public String keys;	// klavesova skratka
	public String name;	// menovka na tlacidle
	public char type;
	public Color color; // farba tlacidla

	public final List<HotkeyCommand> commands;

	private boolean errors; // true, ak pocas vyhladania chybaju niektore tovary

	public Hotkey(String keys,String name,char type,Color color)
	{
		super();

		this.commands = new ArrayList<>();

		// Keys must be non-null and non-empty, and the type must be one of the three constants, or
		// an IllegalArgumentException is thrown. A null colour is replaced by orange.
		if (keys == null || keys.isEmpty()) throw new IllegalArgumentException(Nat.x("Rýchly kláves %1 nemá zadanú klávesovú skratku",name));
		if ((type != TYPE_MENU) && (type != TYPE_PRIKAZY) && (type != TYPE_VZORKOVNIK)) throw new IllegalArgumentException(Nat.x("Rýchly kláves <%1> má neznámy typ %2",keys,type));

		this.keys = keys;
		this.name = name;
		this.type = type;
		this.color = (color != null ? color : COLOR_DEFAULT);
	}

	public void setKeys(String keys)
	{
		this.keys = keys;
	}

	public String getKeys()
	{
		return keys;
	}

	public boolean isRoot()
	{
		// Root means the key sequence is exactly one character long.
		return (keys.length() == 1);
	}

	public boolean isMenu()
	{
		return (type == TYPE_MENU);
	}

	public boolean isPrikazy()
	{
		return (type == TYPE_PRIKAZY);
	}

	public boolean isVzorkovnik()
	{
		return (type == TYPE_VZORKOVNIK);
	}

	public boolean hasPrikazy()
	{
		return (isPrikazy() && !commands.isEmpty());
	}

	public boolean hasVzorky()
	{
		return (isVzorkovnik() && !commands.isEmpty());
	}

	/**
	 * A P hotkey accepts only kod, mn, zlava or program commands, and a V hotkey accepts only
	 * vzorka kod or vzorka filter commands. Any other type accepts every command without checks.
	 */
	public void addItem(HotkeyCommand cmd) throws Exception
	{
		if (isPrikazy())
		{
			if (!cmd.isKod() && !cmd.isMn() && !cmd.isZlava() && !cmd.isProgram())
			{
				throw new Exception(Nat.x("Rýchly kláves <%1> je typu %2.\nNemôže byť pridaný príkaz %3 %4.",keys,type,cmd.prikaz,cmd.hodnota));
			}
		}
		else if (isVzorkovnik())
		{
			if (!cmd.isVzorkaKod() && !cmd.isVzorkaFilter())
			{
				throw new Exception(Nat.x("Rýchly kláves <%1> je typu %2.\nNemôže byť pridaný príkaz %3 %4.",keys,type,cmd.prikaz,cmd.hodnota));
			}
		}

		commands.add(cmd);
	}

	@Override
	public String getLabel()
	{
		return name;
	}

	@Override
	public Color getColor()
	{
		return color;
	}

	@Override
	public int getKeyCode()
	{
		// The key code is the last character of keys as an int: for "AB" it is 'B', which is 66.
		return keys.charAt(keys.length() - 1);
	}

	@Override
	public int getKeyModifier()
	{
		return 0;
	}

	@Override
	public String toString()
	{
		return name;
	}

	/**
	 * The list is always cleared first and stays empty unless the type is V and there are
	 * commands. Without filter commands, the result is the direct codes in command order.
	 */
	public void getVzorkovnikItems(TngConnection connection,List<String> items) throws Exception
	{
		items.clear();

		if (!isVzorkovnik() || commands.isEmpty()) return;

		int filters = 0;

		for (HotkeyCommand c : commands)
		{
			if (c.isVzorkaKod())
			{
				items.add(c.getVzorkaKod());
			}
			else if (c.isVzorkaFilter())
			{
				filters++;
			}
		}

		if (filters == 0) return;

		// With filters, the direct codes become a Filter.in condition, which can be null. Each
		// filter is then ORed on in parentheses, e.g. "<in>\nOR\n(f1)\nOR\n(f2)", and the list is
		// replaced by the query result ordered by nazov and then xx.
		StringBuilder filterAll = new StringBuilder();

		String filterItems = Filter.in("xx",items);
		if (filterItems != null) filterAll.append(filterItems);

		for (HotkeyCommand c : commands)
		{
			if (!c.isVzorkaFilter()) continue;

			// The separator goes only between parts, so there is no leading OR when the IN part is
			// null.
			if (filterAll.length() != 0)
			{
				filterAll.append("\nOR\n");
			}

			filterAll.append('(').append(c.getVzorkaFilter()).append(')');
		}

		setItemsByFilter(connection,filterAll.toString(),items);
	}

	private void setItemsByFilter(TngConnection connection,String filter,List<String> items) throws Exception
	{
		Statement st = null;

		try
		{
			items.clear();
			// The filter text is concatenated into the SQL unchanged.
			st = connection.execStatement("SELECT xx FROM tovary WHERE "+filter+" ORDER by nazov,xx");
			ResultSet rs = st.getResultSet();
			while (rs.next())
			{
				items.add(rs.getString(1));
			}
		}
		finally
		{
			connection.close(st);
		}
	}

	public boolean hasErrors()
	{
		return errors;
	}

	public void setErrors(boolean errors)
	{
		this.errors = errors;
	}

	public void check(TngConnection connection)
	{
		int ecount = 0;

		// Only kod and vzorka kod commands are looked up, each with its own query. A single
		// missing product, inactive product or failed lookup sets errors to true.
		for (HotkeyCommand c : commands)
		{
			boolean error = false;

			if (c.isKod())
			{
				error = checkTovar(connection,c.getKod());
			}
			else if (c.isVzorkaKod())
			{
				error = checkTovar(connection,c.getVzorkaKod());
			}
			if (error) ecount++;
		}

		setErrors(ecount > 0);
	}

	private static boolean checkTovar(TngConnection connection,String tovar)
	{
		AtomicBoolean error = new AtomicBoolean();
		getNazovTovaruOrError(connection,tovar,error);
		return error.get();
	}

	public static String getNazovTovaruOrError(TngConnection connection,String tovar,AtomicBoolean error)
	{
		PreparedStatement st = null;

		// The flag starts as true and is cleared only when an active row is found. On success the
		// method returns the name, or "?" if the name is empty. Otherwise it returns a message,
		// and any exception is logged and swallowed, so callers can tell success only through the
		// flag. A null flag is simply skipped.
		if (error != null) error.set(true); // nastavit chybu - uz to postupne vyvratime

		try
		{
			st = connection.prepareStatement("SELECT neaktivna,nazov FROM tovary WHERE xx=?");
			st.setString(1,tovar);
			ResultSet rs = connection.executeQuery(st);
			if (rs.next())
			{
				String neaktivna = rs.getString(1);

				// ak je tovar neaktivny, vratim chybu

				if ("A".equals(neaktivna))
				{
					return Nat.x("Tovar je neaktívny");
				}

				// je aktivny, mozem vratit uspesne vyhladavanie nazvu

				String nazov = rs.getString(2);
				// A "?" stands in when the name is empty, so the button text is never blank.
				if (TngUtilities.isEmpty(nazov)) nazov = "?";

				if (error != null) error.set(false);

				return nazov;
			}

			return Nat.x("Tovar neexistuje",tovar);
		}
		catch (Throwable e)
		{
			TngUtilities.exceptionLog(e);
			return Nat.x("Chyba pri vyhľadávaní");
		}
		finally
		{
			connection.close(st);
		}
	}
}
