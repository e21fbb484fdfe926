/*
 * Runs the HotSpots MIDlet end to end in the headless emulator and acts as a user. Each test sets
 * list selections or text, then calls the MIDlet's commandAction directly with its public Command
 * fields. Screens, commands and the database object are all reached by name through field, by
 * reflection on the running MIDlet instance. Screen changes arrive asynchronously, so checks on
 * what is shown go through waitFor, which polls the Display. The database tests call search and
 * getValue reflectively to check matching and lookups against the shipped data.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.Predicate;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives HotSpots in MicroEmulator's headless host, on the shipped data.dbx. The MIDlet's classes
 * are loaded by the host's own class loader, so they are reached through public fields.
 */
public class HotSpotsTest
{
   /**
    * The instance started for the current test; close compares against it so that a MIDlet the
    * test has already exited is not destroyed again.
    */
   private MIDlet midlet;

   @Before
   public void start()
   {
      // The argument names the MIDlet class to launch, and the bridge then reports the running
      // instance.
      Headless.main(new String[] {"HotSpots"});
      midlet = MIDletBridge.getCurrentMIDlet();
   }

   @After
   public void close()
   {
      if (MIDletBridge.getCurrentMIDlet() == midlet) midlet.notifyDestroyed();
   }

   @Test
   public void startShowsMainListAndSelectsEveryType() throws Exception
   {
      assertShown(field("mainList"));
      assertEquals(Arrays.asList("Поиск по адресу", "Поиск по метро", "Размещение"), strings(list("mainList")));
      assertEquals(Arrays.asList("Кафе", "Гостиница", "Ресторан", "Бизнес-центр"), strings(list("typeList")));
      // On a fresh start every placement type is selected.
      assertArrayEquals(new boolean[] {true, true, true, true}, flags());
   }

   @Test
   public void searchByAddressListsMatchesOfSelectedTypes() throws Exception
   {
      TextBox box = (TextBox) field("addressBox");
      select("mainList", 0);
      // Searching while the box is still empty raises an alert instead of filling the result list.
      command("searchCommand", box);
      assertEquals("Введите информацию для поиска", alertText());
      assertEquals(0, list("foundList").size());

      List found = searchAddress("Тверская");
      assertEquals("Найдено: 2", found.getTitle());
      assertEquals(Arrays.asList("ул. Тверская, 3", "ул. Тверская, 18"), strings(found));
      command("backCommand", found);
      command("backCommand", box);

      // Clearing index 1 (Гостиница) keeps the other three types, so the same search drops "ул.
      // Тверская, 18" and finds one place instead of two.
      select("mainList", 2);
      list("typeList").setSelectedIndex(1, false);
      command("backCommand", list("typeList"));
      found = searchAddress("Тверская");
      assertEquals("Найдено: 1", found.getTitle());
      assertEquals(Arrays.asList("ул. Тверская, 3"), strings(found));
   }

   @Test
   public void searchByMetroListsEachStationOnceThenItsPlaces() throws Exception
   {
      select("mainList", 1);
      TextBox box = (TextBox) field("metroBox");
      assertShown(box);
      // "ская" matches inside station names, and each station appears once however many places
      // share it.
      box.setString("ская");
      command("searchCommand", box);
      List stations = list("stationList");
      assertShown(stations);
      assertEquals(Arrays.asList("Пушкинская", "Арбатская", "Курская", "Киевская", "Смоленская"), strings(stations));

      // Index 3 is Киевская, and its two places make up the result list.
      select("stationList", 3);
      List found = list("foundList");
      assertShown(found);
      assertEquals("Найдено: 2", found.getTitle());
      assertEquals(Arrays.asList("Кутузовский пр-т, 2/1", "пл. Киевского Вокзала, 2"), strings(found));
   }

   @Test
   public void choosingAPlaceShowsItsDetails() throws Exception
   {
      searchAddress("Арбат");
      select("foundList", 0);
      Form form = (Form) field("detailForm");
      assertShown(form);
      // The form's values sit at odd indices 2*i+1, that is 1, 3 and so on up to 11, and the sixth
      // value is null for this place.
      String[] shown = new String[6];
      for (int i = 0; i < 6; i++)
         shown[i] = ((StringItem) form.get(2 * i + 1)).getText();
      assertArrayEquals(new String[] {"Ресторан Старый Арбат", "ул. Арбат, 10", "Арбатская", "12:00-24:00",
         "(495) 100-10-03", null}, shown);

      // "ул. Арбат, 1" is also found in the earlier "ул. Арбат, 10"
      command("backCommand", form);
      // The form object is reused, so after backing out its item at index 1 now holds the second
      // result's name.
      select("foundList", 1);
      assertShown(form);
      assertEquals("Кафе Новый Арбат", ((StringItem) form.get(1)).getText());
   }

   @Test
   public void placementTypesGateSearchesAndAreKeptBetweenStarts() throws Exception
   {
      List types = list("typeList");
      select("mainList", 2);
      assertShown(types);
      // An all-false array of length four clears every type, and after that both kinds of search
      // answer with an alert.
      types.setSelectedFlags(new boolean[4]);
      command("backCommand", types);
      select("mainList", 0);
      assertEquals("Выберите размещение", alertText());
      select("mainList", 1);
      assertEquals("Выберите размещение", alertText());

      select("mainList", 2);
      types.setSelectedFlags(new boolean[] {true, false, false, true});
      command("backCommand", types);
      // The selection survives destroyApp and startApp, so it must be saved on destroy and read
      // back on start.
      restart();
      assertArrayEquals(new boolean[] {true, false, false, true}, flags());

      // Exiting ends the MIDlet, so the bridge no longer reports it and close skips
      // notifyDestroyed.
      command("exitCommand", field("mainList"));
      assertTrue(MIDletBridge.getCurrentMIDlet() != midlet);
   }

   @Test
   public void closingRightAfterAStartKeepsTheSelection() throws Exception
   {
      restart();
      assertArrayEquals(new boolean[] {true, true, true, true}, flags());

      select("mainList", 2);
      list("typeList").setSelectedIndex(2, false);
      command("backCommand", list("typeList"));
      restart();
      // The second restart destroys the MIDlet right after it starts, so the selection loaded at
      // startup must be what gets saved, not the default of all four types.
      restart();
      assertArrayEquals(new boolean[] {true, true, false, true}, flags());
   }

   @Test
   public void databaseMatchesAllWithStarAndReadsInAnyOrder() throws Exception
   {
      // With sourceTable -1, "*" matches all 11 records of table 0, which come back as Short
      // indices 0 to 10 in order.
      Vector all = search(-1, 0, "*");
      assertEquals(11, all.size());
      for (int i = 0; i < all.size(); i++)
         assertEquals(i, ((Short) all.elementAt(i)).intValue());

      assertNull(value(5, 2));
      assertNull(value(6, 0));

      // Reading record 10, then table 2, then record 0 checks that a lookup does not depend on the
      // order of earlier reads.
      assertEquals("ул. Арбат, 1", value(0, 10));
      assertEquals("Кафе Лира", value(2, 0));
      assertEquals("ул. Тверская, 3", value(0, 0));
   }

   @Test
   public void searchesIgnoreCaseOfCyrillicAndLatin() throws Exception
   {
      // Each row holds one word in its own case, lower case and upper case, and all three searches
      // must return equal results.
      String[][] words = {{"Тверская", "тверская", "ТВЕРСКАЯ"}, {"Atrium", "atrium", "ATRIUM"}};
      for (String[] word : words)
      {
         Vector own = search(-1, 0, word[0]);
         assertTrue(own.size() > 0);
         assertEquals(own, search(-1, 0, word[1]));
         assertEquals(own, search(-1, 0, word[2]));
      }
      // Searching with sourceTable 1 returns the matching strings rather than indices, and Ё must
      // match in either case.
      assertEquals(Arrays.asList("Тёплый Стан"), search(1, 1, "тёплый"));
      assertEquals(Arrays.asList("Тёплый Стан"), search(1, 1, "ТЁПЛЫЙ"));
   }

   private void restart() throws Exception
   {
      // getMethod finds only public methods, so this works only because the MIDlet declares
      // destroyApp and startApp public.
      midlet.getClass().getMethod("destroyApp", boolean.class).invoke(midlet, true);
      midlet.getClass().getMethod("startApp").invoke(midlet);
      assertShown(field("mainList"));
   }

   private List searchAddress(String text) throws Exception
   {
      select("mainList", 0);
      TextBox box = (TextBox) field("addressBox");
      assertShown(box);
      // The box must be empty when it opens, so a search must not leave its text behind for the
      // next one.
      assertEquals("", box.getString());
      box.setString(text);
      command("searchCommand", box);
      List found = list("foundList");
      assertShown(found);
      return found;
   }

   private Object field(String name) throws Exception
   {
      // getField reaches only public fields, which is why the MIDlet exposes its screens and
      // commands that way.
      return midlet.getClass().getField(name).get(midlet);
   }

   private List list(String name) throws Exception
   {
      return (List) field(name);
   }

   private boolean[] flags() throws Exception
   {
      // The array is sized to the list so that getSelectedFlags writes one flag per type.
      boolean[] flags = new boolean[list("typeList").size()];
      list("typeList").getSelectedFlags(flags);
      return flags;
   }

   private void command(String name, Object displayable) throws Exception
   {
      ((CommandListener) midlet).commandAction((Command) field(name), (Displayable) displayable);
   }

   private void select(String name, int index) throws Exception
   {
      List list = list(name);
      // Selecting the item and then sending SELECT_COMMAND reproduces what an implicit List
      // delivers when the user picks an entry.
      list.setSelectedIndex(index, true);
      ((CommandListener) midlet).commandAction(List.SELECT_COMMAND, list);
   }

   private Vector search(int sourceTable, int searchTable, String text) throws Exception
   {
      Object database = field("database");
      // The database object is found by reflection, like the rest of the MIDlet's classes, because
      // the host loads them with its own class loader.
      return (Vector) database.getClass().getMethod("search", int.class, int.class, String.class)
         .invoke(database, sourceTable, searchTable, text);
   }

   private String value(int table, int record) throws Exception
   {
      Object database = field("database");
      return (String) database.getClass().getMethod("getValue", int.class, int.class).invoke(database, table, record);
   }

   private static java.util.List<String> strings(List list)
   {
      java.util.List<String> strings = new ArrayList<String>();
      for (int i = 0; i < list.size(); i++)
         strings.add(list.getString(i));
      return strings;
   }

   /** Display.setCurrent takes effect on the host's event thread, so the screen is waited for. */
   private Displayable waitFor(Predicate<Displayable> wanted) throws InterruptedException
   {
      Displayable current = null;
      // The loop polls up to 200 times, 10 ms apart, for about two seconds. current starts null,
      // so at least one poll happens. If nothing matches, the last screen seen is returned so that
      // the caller's assertion fails on it.
      for (int i = 0; i < 200 && !wanted.test(current); i++)
      {
         Thread.sleep(10);
         current = Display.getDisplay(midlet).getCurrent();
      }
      return current;
   }

   private void assertShown(Object displayable) throws InterruptedException
   {
      // This fails if the expected screen is not current within the wait.
      assertSame(displayable, waitFor(current -> current == displayable));
   }

   private String alertText() throws InterruptedException
   {
      // If no Alert appears in time, the cast or the getString call fails the test.
      return ((Alert) waitFor(current -> current instanceof Alert)).getString();
   }
}
