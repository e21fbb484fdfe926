/*
 * A MIDlet that finds places by address or metro station, keeping only places whose type is ticked
 * in a list. startApp builds every screen once, and commandAction moves between them. It fills
 * foundList with matching records and shows a chosen one in detailForm. The selected array mirrors
 * the type list's ticks and is refreshed by getSelectedFlags. destroyApp stores the ticked type
 * names in a record store, which startApp reads back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class HotSpots extends MIDlet implements CommandListener
{
   /**
    * backCommand and exitCommand share type and priority, so commandAction tells them apart by
    * identity.
    */
   public Command backCommand = new Command("Назад", Command.EXIT, 1);
   public Command exitCommand = new Command("Выход", Command.EXIT, 1);
   public Command searchCommand = new Command("Найти", Command.OK, 1);
   public List mainList, foundList, stationList, typeList;
   public TextBox addressBox, metroBox;
   public Form detailForm;
   public Database database;
   /**
    * Slots 0 to 5 are the menu and form icons; place type i uses slot 6 + i.
    */
   public static Image[] icons;
   /**
    * typeNames gives each place type its index in typeList, in selected and in the icon slots.
    */
   public Vector typeNames, foundRecords;   
   public boolean[] selected;
      
   public HotSpots()
   {
   }
   
// start application
   public final void startApp()
   {      
      icons = IconLoader.load();
      database = new Database ("/data.dbx");
      // Table 7 holds each record's type name; with "*" this yields one name per record, which the
      // loop reduces to distinct names in first-seen order.
      Vector vr = database.search(7, 7, "*");
      typeNames = new Vector();
      for (int i = 0; i < vr.size(); i++)
      {
         if (! typeNames.contains(vr.elementAt(i))) typeNames.addElement(vr.elementAt(i));
      }
      String[] tn = new String[typeNames.size()];
      Image[] ti = new Image[typeNames.size()];
      selected = new boolean[typeNames.size()];
      int i = 0;
      for (Enumeration ptr = typeNames.elements(); ptr.hasMoreElements(); i++)
      {
         tn[i] = (String) ptr.nextElement();
         ti[i] = icons[6 + i];
      }
      mainList = new List("HotSpots", List.IMPLICIT,
         new String[] {"Поиск по адресу", "Поиск по метро", "Размещение"},
         new Image[] {icons[0], icons[1], icons[3]});
      addressBox = new TextBox("Адрес", null, 50, TextField.ANY);
      metroBox = new TextBox("Метро", null, 50, TextField.ANY);
      typeList = new List("HotSpots", List.MULTIPLE, tn, ti);
      stationList = new List("Станции метро", List.IMPLICIT);
      foundList = new List(null, List.IMPLICIT);
      foundRecords = new Vector();
      
      detailForm = new Form("HotSpots",
         new Item[] {
            new ImageItem(null, icons[3], ImageItem.LAYOUT_LEFT | ImageItem.LAYOUT_NEWLINE_BEFORE, "Место"),
               new StringItem(null, null),
            new ImageItem(null, icons[0], ImageItem.LAYOUT_LEFT | ImageItem.LAYOUT_NEWLINE_BEFORE, "Адрес"),
               new StringItem(null, null),
            new ImageItem(null, icons[1], ImageItem.LAYOUT_LEFT | ImageItem.LAYOUT_NEWLINE_BEFORE, "Метро"),
               new StringItem(null, null),
            new ImageItem(null, icons[2], ImageItem.LAYOUT_LEFT | ImageItem.LAYOUT_NEWLINE_BEFORE, "Режим работы"),
               new StringItem(null, null),
            new ImageItem(null, icons[4], ImageItem.LAYOUT_LEFT | ImageItem.LAYOUT_NEWLINE_BEFORE, "Телефон"),
               new StringItem(null, null),
            new ImageItem(null, icons[5], ImageItem.LAYOUT_LEFT | ImageItem.LAYOUT_NEWLINE_BEFORE, "URL"),
               new StringItem(null, null)
         }
      );               
      
      mainList.addCommand(exitCommand);
      mainList.setCommandListener(this);
      addressBox.addCommand(searchCommand);
      addressBox.addCommand(backCommand);
      addressBox.setCommandListener(this);
      metroBox.addCommand(searchCommand);
      metroBox.addCommand(backCommand);
      metroBox.setCommandListener(this);
      typeList.addCommand(backCommand);
      typeList.setCommandListener(this);
      stationList.addCommand(backCommand);
      stationList.setCommandListener(this);
      foundList.addCommand(backCommand);
      foundList.setCommandListener(this);
      detailForm.addCommand(backCommand);
      detailForm.setCommandListener(this);
         
      try
      {
         // With create set to false this throws when nothing was ever saved, falling to the
         // select-all branch; an empty store does the same, as nextRecord then fails.
         RecordStore store = RecordStore.openRecordStore("SelectedTypes", false);
         DataInputStream din = new DataInputStream(new ByteArrayInputStream(store.enumerateRecords(null, null, false).nextRecord()));
         try
         {
            // Reads at most one name per type; running out of data throws EOFException, caught
            // below, which ends the restore with what was read.
            for(i = 0; i < selected.length; i++)
            {
               try
               {
                  // A name not in typeNames, such as a saved "none", gives index -1 and an
                  // exception that skips just that name.
                  typeList.setSelectedIndex(typeNames.indexOf(din.readUTF()), true);
               }
               catch (IndexOutOfBoundsException ioobe) { } 
            }
         }
         catch (Exception e) {}
         store.closeRecordStore();
      }
      catch (Exception e)
      {
         // no saved selection: select every type
         for (i = 0; i < selected.length; i++)
            typeList.setSelectedIndex(i, true);
      }
      // Copies the restored ticks into selected so searches see them before the type list is ever
      // opened.
      typeList.getSelectedFlags(selected);
      Display.getDisplay(this).setCurrent(mainList);
   }
   
// pause application
   public final void pauseApp()
   {
   }
   
// destroy application
   public final void destroyApp (boolean unconditional)
   {
      try
      {
         ByteArrayOutputStream bo = new ByteArrayOutputStream();
         DataOutputStream dout = new DataOutputStream(bo);
         // selected holds the flags from the last getSelectedFlags call, which is made at the end
         // of startApp, when leaving the type list and when starting a search.
         for (int i = 0; i < selected.length; i++)
         {
            if (selected[i])
            {
               dout.writeUTF((String) typeNames.elementAt(i));
            }
         }
         // An empty selection is stored as the single name "none", which restores as nothing
         // ticked rather than the select-all default.
         if (bo.size() == 0) dout.writeUTF("none");
         RecordStore store = RecordStore.openRecordStore("SelectedTypes", true);
         // Only one record is kept: it is added the first time and overwritten afterwards.
         if (store.enumerateRecords(null, null, false).numRecords() == 0)
            store.addRecord(bo.toByteArray(), 0, bo.size());
         else
            store.setRecord(store.enumerateRecords(null, null, false).nextRecordId(), bo.toByteArray(), 0, bo.size());
         store.closeRecordStore();
      }
      catch (Exception e) { }
      System.gc();
   }
   
// command action
   public final void commandAction(Command c, Displayable d)
   {
      if (c == searchCommand)
      {
         // Both text boxes carry searchCommand, so d is one of them.
         if (((TextBox) d).getString().length() == 0)
         {
            Display.getDisplay(this).setCurrent(new Alert(null, "Введите информацию для поиска", null, AlertType.WARNING));
            return;
         }
         Vector vr;
         // foundList and foundRecords are emptied when foundList is left with back, so they start
         // empty here.
         if (d == addressBox)
         {
            // Table 0 is searched and record numbers come back; each is kept only if its type from
            // table 7 is ticked, and its table-0 string, with the type icon, becomes the list
            // entry.
            vr = database.search(-1, 0, addressBox.getString());
            for (int i = 0; i < vr.size(); i++)
            {
               int type = typeNames.indexOf(database.getValue(7, ((Short) vr.elementAt(i)).shortValue()));
               if (selected[type])
               {
                  foundRecords.addElement(vr.elementAt(i));
                  foundList.append(database.getValue(0, ((Short) vr.elementAt(i)).shortValue()),
                  icons[6 + type]);
               }
            }
            // The title shows the count of entries kept after type filtering.
            foundList.setTitle("Найдено: " + foundList.size());
            Display.getDisplay(this).setCurrent(foundList);
         }
         else if (d == metroBox)
         {            
            // Returns the matching table-1 string of every matching record, so repeated station
            // names are dropped by the scan below.
            vr = database.search(1, 1, metroBox.getString());
            for (int i = 0; i < vr.size(); i++)
            {
               int j;
               // Stops at the first equal entry; reaching the end means the name is new.
               for (j = 0; j < stationList.size() && ((String) vr.elementAt(i)).compareTo(stationList.getString(j)) != 0; j++);
               if (j == stationList.size()) stationList.append((String) vr.elementAt(i), icons[1]);
            }
            Display.getDisplay(this).setCurrent(stationList);
         }
      }
      if (c == List.SELECT_COMMAND && d == mainList)
      {
         int index = ((List) d).getSelectedIndex();
         switch (index)
         {
            case 0:
               // Refreshes selected and returns the number of ticked types; zero blocks the search
               // with an alert.
               if (typeList.getSelectedFlags(selected) > 0)
               {
                  addressBox.setString("");
                  Display.getDisplay(this).setCurrent(addressBox);
               }
               else
               {
                  Display.getDisplay(this).setCurrent(new Alert(null,
                     "Выберите размещение", null, AlertType.WARNING));
               }
            break;
            
            case 1:
               if (typeList.getSelectedFlags(selected) > 0)
               {
                  metroBox.setString("");
                  Display.getDisplay(this).setCurrent(metroBox);
               }
               else
               {
                  Display.getDisplay(this).setCurrent(new Alert(null,
                     "Выберите размещение", null, AlertType.WARNING));
               }
            break;
            
            case 2:
               Display.getDisplay(this).setCurrent(typeList);
            break;
         }
      }
      if (c == List.SELECT_COMMAND && d == stationList)
      {
         // The list is cleared from the front, one entry at a time, along with its parallel record
         // numbers.
         while (foundList.size() > 0)
            foundList.delete(0);
         foundRecords.removeAllElements();
         // The station name is searched again as a substring, so records whose station contains it
         // also match.
         Vector vr = database.search (-1, 1, stationList.getString(stationList.getSelectedIndex()));
         for (int i = 0; i < vr.size(); i++)
         {
            int type = typeNames.indexOf(database.getValue(7, ((Short) vr.elementAt(i)).shortValue()));
            if (selected[type])
            {
               foundRecords.addElement(vr.elementAt(i));
               foundList.append(database.getValue(0, ((Short) vr.elementAt(i)).shortValue()),
                  icons[6 + type]);
            }
         }
         foundList.setTitle("Найдено: " + foundList.size());
         Display.getDisplay(this).setCurrent(foundList);
      }
      if (c == List.SELECT_COMMAND && d == foundList)
      {
         // Odd form items hold the texts after each labelled icon: table 2 fills item 1, table 0
         // item 3, table 1 item 5, table 3 item 7, table 4 item 9 and table 5 item 11. Item 0
         // takes the record's type icon by the same 6 + index rule as the lists.
         try
         {
            // foundRecords holds the record number of each foundList entry.
            short rec = ((Short) foundRecords.elementAt(foundList.getSelectedIndex())).shortValue();
            ((StringItem) detailForm.get(3)).setText(database.getValue(0, rec));
            ((StringItem) detailForm.get(1)).setText(database.getValue(2, rec));
            ((StringItem) detailForm.get(7)).setText(database.getValue(3, rec));
            ((StringItem) detailForm.get(5)).setText(database.getValue(1, rec));
            ((StringItem) detailForm.get(9)).setText(database.getValue(4, rec));
            ((StringItem) detailForm.get(11)).setText(database.getValue(5, rec));
            ((ImageItem) detailForm.get(0)).setImage(icons[6 + (typeNames.indexOf(database.getValue(7, rec)))]);
            Display.getDisplay(this).setCurrent(detailForm);
         }
         catch (OutOfMemoryError oome)
         {
            // On running out of memory the form is not shown and the found list stays current.
            System.gc();
         }
      }
      if (c == backCommand && d == typeList)
      {
         // Ticks made in the type list reach selected only here or when a search screen is opened.
         typeList.getSelectedFlags(selected);
         Display.getDisplay(this).setCurrent(mainList);
      }
      if (c == backCommand && (d == addressBox || d == metroBox))
         Display.getDisplay(this).setCurrent(mainList);
      if (c == backCommand && d == detailForm)
         Display.getDisplay(this).setCurrent(foundList);
      if (c == backCommand && d == stationList)
      {
         // Emptying stationList here marks the metro path as left, which the found list's back
         // step relies on.
         Display.getDisplay(this).setCurrent(metroBox);
         while (stationList.size() > 0)
            stationList.delete(0);
      }
      if (c == backCommand && d == foundList)
      {
         // An empty station list means the results came from the address box.
         if (stationList.size() == 0)
            Display.getDisplay(this).setCurrent(addressBox);
         else
            Display.getDisplay(this).setCurrent(stationList);
         while (foundList.size() > 0)
            foundList.delete(0);
         foundRecords.removeAllElements();
      }
      if (c == exitCommand)
      {
        // notifyDestroyed does not call destroyApp, so it is called here to save the selection.
        destroyApp(false);
        notifyDestroyed();
      }
   }
}
