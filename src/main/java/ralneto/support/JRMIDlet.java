/*
 * Runs a mobile timetable application: a main menu, a chain of list, board and form screens, and a
 * numbered set of loading actions that build those screens from a Timetable. commandAction runs on
 * the UI thread and dispatches each command by identity and by the current screenState. Any slow
 * step goes through showWaitScreen, which records the current screen and state, shows the wait
 * form, stores an action number and starts a thread whose run() builds the next screen and sets
 * screenState. The chosen line, stop, destination, departure, calendar rules and open screens are
 * shared fields that each step reads from the step before. ProgramException ends in an error form;
 * any other Throwable first drops the large data references and asks for garbage collection.
 */
package ralneto.support;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import ralneto.calendar.ConfigStore;
import ralneto.calendar.CzechDate;
import ralneto.calendar.CzechText;
import ralneto.timetable.ConnectionList;
import ralneto.timetable.DepartureTable;
import ralneto.timetable.FileScreen;
import ralneto.timetable.ImageViewer;
import ralneto.timetable.ListScreen;
import ralneto.timetable.StreamedStringIndex;
import ralneto.timetable.StringIndex;
import ralneto.timetable.TimetableCanvas;
import ralneto.ui.Action;
import ralneto.ui.MapSizeCommand;

/**
 * The MIDlet is its own worker (Runnable): each showWaitScreen call starts a new Thread on this
 * object, and run() is synchronized, so workers run one after another.
 */
public class JRMIDlet extends MIDlet implements Runnable,CommandListener,ItemStateListener
{
    /**
     * Created by showSettings and read by applySettings, so they only hold values while the
     * settings form exists.
     */
    private ChoiceGroup sizeChoice;
    private ChoiceGroup diacriticsChoice;
    private ChoiceGroup timeCorrectionChoice;
    /**
     * Shows the clock with the chosen hour correction; itemStateChanged rewrites it when the
     * correction choice changes.
     */
    private StringItem timeItem;
    /**
     * Shared by the departure time form (action 15, read by departuresCommand) and the date change
     * form (action 16, read by okCommand in state 17); set to null once a value has been taken
     * from it.
     */
    private DateField dateField;
    /**
     * Created in startApp; every data query in the worker actions goes through it.
     */
    private Timetable timetable;
    private Form waitForm;
    /**
     * Service date used to filter lines and connections; set at start from the clock with hour
     * offset, then by the date change form.
     */
    private CzechDate date;
    /**
     * Starts small, until a saved setting replaces it.
     */
    private int textSize=Font.SIZE_SMALL;
    private Display display;
    /**
     * Keeps the Display lookup to the first startApp call, because startApp can run again after a
     * pause.
     */
    private boolean initialized;
    /**
     * Decides what menu position 7 opens: the map when the image exists, otherwise the navigation
     * menu that would be at 8.
     */
    private boolean hasMap;
    private List menuList; 
    /**
     * List screen currently in front; closed and set to null when a command leaves it, so only one
     * list holds its resources.
     */
    private ListScreen currentList; 
    /**
     * Maps list positions to codes: in state 3 it holds line codes built by action 1, in state 4
     * the stop codes of the chosen line.
     */
    private short[] stopIndexes;
    /**
     * Both are captured by showWaitScreen before the wait form replaces the screen; back from the
     * detail list, warnings and text search return to them.
     */
    private Displayable previousScreen;    
    private int previousState;
    private ListScreen detailList;
    private DepartureTable board;
    private TimetableCanvas boardScreen;
    /**
     * All commands are made in buildMenu and compared by identity in commandAction, so a screen
     * only reacts to command objects from the latest buildMenu.
     */
    private Command exitCommand;
    private Command backCommand;
    private Command linesCommand;
    private Command departuresCommand;
    private Command connectionsCommand;
    private Command selectCommand;
    private Command reverseCommand;
    private Command nextConnectionCommand;
    private Command mainScreenCommand;
    private Command debugCommand;
    private Command switchViewCommand;
    private Command rideCommand;
    private Command saveCommand;
    private Command linkedDeparturesCommand;
    private Command okCommand;
    private Command searchCommand;
    /**
     * Index of the line type chosen in state 2; action 1 puts it into the high byte of each line
     * code.
     */
    private int lineType=0;
    /**
     * Packed code (lineType<<8)|position, taken from stopIndexes in state 3 and passed to
     * timetable.loadLine in action 2.
     */
    private int lineCode;
    private String lineName;
    /**
     * Line loaded by action 2; computeNextStops and setCursor select the direction that action 10
     * turns into a board.
     */
    private Line line;
    /**
     * In state 4 a stop code from stopIndexes; in states 7 and 10 the list position itself, since
     * those lists cover the full stop name index.
     */
    private int stopIndex;
    private String stopName;
    private int toStopIndex;
    private String toStopName;
    /**
     * Lines found by action 5 or 7 for the chosen stop or stop pair on the service date.
     */
    private Line[] connections;
    /**
     * Departure picked on a board or connection list; its stops and times fill the detail list of
     * action 9.
     */
    private StopTime departure;
    /**
     * Calendar rules loaded by actions 1, 5 and 7; lines are filtered with them and
     * departure.getOffset() indexes into them.
     */
    private TimetableRule[] rules;
    /**
     * Minutes since midnight used as the start of a departure list; for example 07:05 gives 7*60+5
     * = 425.
     */
    private int minuteOfDay;
    /**
     * Number of the step run() performs; it must be set before the thread starts, which
     * showWaitScreen and showDirectionChoice both do.
     */
    private int action;
    /**
     * Number of the screen in front: 0 error, 1 menu, then the values set by each builder; back,
     * select, ok and save all branch on it.
     */
    private int screenState;
    /**
     * Progress line on the wait form; passed to the slow loaders so they can report progress, and
     * cleared by showWaitScreen.
     */
    private StringItem statusItem;
    /**
     * Set by the constructor so the static handleFatalError can reach the running MIDlet.
     */
    private static JRMIDlet instance;
    
    /**
     * Built in buildMenu from version, data title and validity range; shown as the menu ticker and
     * on the about screen.
     */
    private String infoText;
    
    public JRMIDlet()
    {
        // Sets the locale from the device property before any text is converted for display.
        CzechText.setLocale(System.getProperty("microedition.locale"));
        instance=this;
    }
    
    /**
     * Builds every command, the wait form and the main menu; reads date and timetable, so startApp
     * calls it only after both exist, and saving settings calls it again to reconvert all labels.
     */
    private void buildMenu()
    {
        exitCommand=new Command(CzechText.toAscii("Ukončit"),Command.EXIT,7);
        backCommand=new Command(CzechText.toAscii("Zpět"),Command.BACK,3);
        
        linesCommand=new Command(CzechText.toAscii("Linky"),Command.SCREEN,1);
        departuresCommand=new Command(CzechText.toAscii("Odjezdy"),Command.OK,1);
        connectionsCommand=new Command(CzechText.toAscii("Spoje"),Command.SCREEN,2);
        selectCommand=new Command(CzechText.toAscii("Vybrat"),Command.ITEM,1);
        reverseCommand=new Command(CzechText.toAscii("Opačný směr"),Command.SCREEN,1);
        nextConnectionCommand=new Command(CzechText.toAscii("Další spoj"),Command.SCREEN,1);    
        mainScreenCommand=new Command(CzechText.toAscii("Hlavní obrazovka"),Command.SCREEN,2);
        debugCommand=new Command(CzechText.toAscii("Ladění"),Command.SCREEN,2);
        switchViewCommand=new Command(CzechText.toAscii("Přepnout zobrazení"),Command.SCREEN,2);
        rideCommand=new Command(CzechText.toAscii("Jede"),Command.SCREEN,2);
        saveCommand=new Command(CzechText.toAscii("Uložit"),Command.SCREEN,4);
        linkedDeparturesCommand=new Command(CzechText.toAscii("Navazující odjezdy"),Command.SCREEN,2);
        okCommand=new Command(CzechText.toAscii("Ok"),Command.OK,1);
        searchCommand=new Command(CzechText.toAscii("Zadat název"),Command.SCREEN,3);
        
        // Starts empty; loaders write progress into it while the wait form is shown.
        statusItem=new StringItem(null,null);
        waitForm=new Form(CzechText.toAscii("MHD v mobilu"));
        waitForm.append(CzechText.toAscii("Pracuji..."));
        waitForm.append(statusItem);
        waitForm.addCommand(exitCommand);
        waitForm.setCommandListener(this);
        
        // Menu order is relied on by the select handling in state 1: positions 0 to 6 are fixed,
        // then the optional map and the optional navigation entry.
        menuList=new List(date.toString(),Choice.IMPLICIT,new String[] {
            CzechText.toAscii("Jízdní řády"),
            CzechText.toAscii("Spoje"),
            CzechText.toAscii("Odjezdy"),         
            CzechText.toAscii("Změna data"),
            CzechText.toAscii("Nastavení"),            
            CzechText.toAscii("Ladění"),
            CzechText.toAscii("O programu") },null);
            
        /* obrazek mapy */
        InputStream is;
        // The stream only tests that the map image exists and is closed at once; the map screen
        // opens it again by name.
        if ((is=getClass().getResourceAsStream("/mapa.png"))!=null)
        {
            hasMap=true;
            menuList.append(CzechText.toAscii("Mapa linek"),null);
            try
            {
                is.close();
            }
            catch (IOException e)
            {
                throw new ProgramException(e);
            }
        }
        
        /* navigacni menu */
        if ((is=getClass().getResourceAsStream("/menu.adv"))!=null)
        {
            // The first UTF string of the navigation file is the label of its menu entry; the
            // file's entries are read later by showMenuFile.
            DataInputStream dis=new DataInputStream(is);
            try
            {
                menuList.append(CzechText.toAscii(dis.readUTF()),null);
                dis.close();
            }
            catch (IOException e)
            {
                throw new ProgramException(e);
            }
        }
        
        String version=getAppProperty("MIDlet-Version");        
        // Used when the descriptor gives no MIDlet-Version.
        if (version==null)
            version="0.9.x";
        infoText=CzechText.toAscii("MHD v mobilu")+" verze "+version+", data "+CzechText.toAscii(timetable.getTitle())+
            " platnost od "+timetable.getValidFromText()+" do "+timetable.getValidToText()+". "+            
            CzechText.toAscii("Některé spoje mohou obsahovat výjimky, které nejsou v tomto jízdním řádu zobrazeny. "+
            "Dopravce ani autor programu nenese žádnou odpovědnost za případné škody, způsobené rozdíly mezi skutečnými jízdními řády a "+
            "jízdními řády uvedenými v programu.")+" http://www.timetable.example";            
        // The ticker scrolls the info text across the top of the main menu.
        Ticker ticker=new Ticker(infoText);
        menuList.setTicker(ticker);
        menuList.addCommand(exitCommand);
        menuList.addCommand(selectCommand);
        menuList.setCommandListener(this);
    }
    
    /**
     * Shows a wait form, loads settings and timetable, then opens the menu, or the date change
     * when today is outside the timetable's validity.
     */
    protected void startApp()
    {
        if (!initialized)
        {
            display=Display.getDisplay(this);
            initialized=true;
        }
        
        // A minimal wait form and exit command so something is on screen while data loads;
        // buildMenu replaces both.
        exitCommand=new Command(CzechText.toAscii("Ukončit"),Command.EXIT,0);
        waitForm=new Form("MHD v mobilu");
        waitForm.append("Pracuji...");
        waitForm.addCommand(exitCommand);
        waitForm.setCommandListener(this);
        display.setCurrent(waitForm);
                
        try
        {
            // Loads saved settings; the stored hour offset goes into CzechDate before any time is
            // read.
            ConfigStore config=ConfigStore.load();
            // Text size and diacritics are applied only for a non-negative saved text size. The hour
            // offset is applied in every case.
            if (config.textSize>=0)
            {
                textSize=config.textSize;
                CzechText.setCzech(config.diacritics);
            }
            CzechDate.hourOffset=config.hourOffset;
            
            try
            {
                // Reading the timetable can fail with IOException, which becomes a
                // ProgramException and so the error form below.
                timetable=new Timetable();
            }
            catch (IOException e)
            {
                throw new ProgramException(e);
            }
            // Must follow the hour offset assignment so the initial date already includes the
            // correction.
            date=new CzechDate(CzechDate.nowWithOffset());
            buildMenu();            
        }
        catch (ProgramException e)
        {
            showError(e.getMessage());
            return;
        }
        
        // With a date outside validity the date change form (action 16) opens first, so the user
        // can pick a date the data covers.
        if (!timetable.isValidOn(date))
        {
            showWaitScreen(16);            
        }
        else
        {
            screenState=1;
            display.setCurrent(menuList);
        }        
    }    

    /**
     * Nothing is released on pause; on resume startApp reloads settings and timetable and rebuilds
     * the menu.
     */
    protected void pauseApp()
    {        
    }    

    protected void destroyApp(boolean unconditional)
    {
    }

    /**
     * Runs on the UI thread and routes each command: self-performing Action commands first, then
     * the named commands by identity, with back, select, save and ok further split by screenState.
     */
    public void commandAction(Command command, Displayable source)
    {
        try
        {
            // Action commands such as the map size command carry their own behaviour, so no
            // screenState check is needed.
            if (command instanceof Action)
            {
                ((Action)command).perform();
                return;
            }
            else if (command==exitCommand)
            {
                destroyApp(true);
                notifyDestroyed();
                return;
            }
            else if (command==mainScreenCommand)
            {
                // Releases the open list and boards before the menu so their data can be
                // collected.
                if (currentList!=null)
                {
                    currentList.close();
                    currentList=null;
                }
                stopIndexes=null;                
                boardScreen=null;
                board=null;
                detailList=null;
                showMenu();
                return;
            }
            else if (command==backCommand)
            {
                // Each back case returns one step by rerunning the action that built the parent
                // screen; for example state 4 reruns action 1, rebuilding the line list from
                // lineType.
                switch (screenState)
                {
                    case 2: /* vyber typu linky */
                        if (currentList!=null)
                        {
                            currentList.close();
                            currentList=null;
                        }
                        stopIndexes=null;
                        showMenu();
                        return;
                    case 3: /* vyber linky */
                        if (currentList!=null)
                        {
                            currentList.close();
                            currentList=null;
                        }
                        stopIndexes=null;                                              
                        // With variants the line list was reached through the line type choice, so
                        // back returns there instead of the menu.
                        if (timetable.hasVariants())
                            showWaitScreen(11);
                        else
                            showMenu();
                        return;
                    case 4: /* vyber zastavky pro jizdni rad */
                        if (currentList!=null)
                        {
                            currentList.close();
                            currentList=null;
                        }
                        stopIndexes=null;                                              
                        showWaitScreen(1);
                        return;
                    case 5: /* board linky */
                        boardScreen=null;
                        board=null;
                        // The board was built from the stop list of action 2, which reloads the
                        // line and its stops.
                        showWaitScreen(2);
                        return;
                    case 6: /* detail spoje */
                        // The detail list has no builder to rerun; it returns to the saved screen
                        // and restores its state number.
                        detailList=null;
                        display.setCurrent(previousScreen);
                        screenState=previousState;
                        return;
                    case 7: /* zastavky pro spoje ze zastavky */
                        if (currentList!=null)
                        {
                            currentList.close();
                            currentList=null;
                        }
                        stopIndexes=null;                                              
                        showMenu();
                        return;
                    case 8: /* cil cesty pro spoje */                        
                        if (currentList!=null)
                        {
                            currentList.close();
                            currentList=null;
                        }
                        stopIndexes=null;                                               
                        // Back from the destination list reopens the origin list of action 3.
                        showWaitScreen(3);
                        return;                    
                    case 9: /* board spoju */
                        boardScreen=null;
                        board=null;
                        // Back from the connection board reopens the destination list of action 4.
                        showWaitScreen(4);
                        return;
                    case 10: /* zastavky pro odjezdy */
                        if (currentList!=null)
                        {
                            currentList.close();
                            currentList=null;
                        }
                        stopIndexes=null;                                              
                        // Back from the departure stop list reopens the departure time form of
                        // action 15.
                        showWaitScreen(15);
                        return;
                    case 11: /* vyber spoje ze zastavky */
                        if (currentList!=null)
                        {
                            currentList.close();
                            currentList=null;
                        }
                        stopIndexes=null;                                              
                        // Back from the connection list reopens the departure stop list of action
                        // 6.
                        showWaitScreen(6);
                        return;
                    case 12: /* ladici informace */
                    case 13: /* nastaveni */
                        showMenu();
                        return;
                    case 15: /* volba casu pro odjezdy */
                        dateField=null;
                        showMenu();
                        return;
                    case 16: /* volba smeru linky */
                        // Back from the direction choice reopens the stop list of action 2.
                        showWaitScreen(2);
                        return;
                    case 18: /* o programu */
                        showMenu();
                        return;
                    case 20: /* mapa */
                        showMenu();
                        return;
                    case 21: /* menu.adv */                        
                        showMenu();
                        return;
                    case 22: /* soubor z navigace */
                        // Back from a navigation file reopens the navigation menu of action 20.
                        showWaitScreen(20);
                        return;
                    default:
                        showWarning("Nešetřený příkaz zpět.",null);
                        return;
                }
            }
            else if (command==selectCommand || command==ListScreen.selectCommand)
            {                                
                switch (screenState)
                {
                    case 1: /* uvodni menu */
                    {
                        // Positions follow the menu built in buildMenu: timetables, connections,
                        // departures, date change, settings, debug, about, then the optional
                        // entries.
                        switch (menuList.getSelectedIndex())
                        {
                            case 0:
                            {
                                if (timetable.hasVariants())
                                    showWaitScreen(11);
                                else
                                    showWaitScreen(1);
                                return;
                            }
                            case 1:
                            {
                                showWaitScreen(3);
                                return;
                            }
                            case 2:
                            {
                                showWaitScreen(15);
                                return;
                            }       
                            case 3:
                            {
                                showWaitScreen(16);
                                return;                            
                            }
                            case 4:
                            {                                    
                                showWaitScreen(13);
                                return;
                            }
                            case 5:
                            {
                                showWaitScreen(12);
                                return;
                            }
                            case 6:
                            {
                                showWaitScreen(17);
                                return;
                            }
                            case 7:
                            {
                                // Without a map the navigation entry sits at position 7, so
                                // control falls through into case 8.
                                if (hasMap)
                                {
                                    showWaitScreen(19);
                                    return;
                                }
                                /* bez mapy je na teto pozici navigacni menu */
                            }
                            case 8: /* navigacni menu */
                            {
                                showWaitScreen(20);
                                return;
                            }
                        }
                        // A position past the known entries does nothing.
                        return;
                    }
                    case 2: /* vybran typ linky */
                    {
                        // Action 1 uses the chosen line type as the high byte of the line codes.
                        lineType=currentList.getSelectedIndex();
                        currentList.close();
                        showWaitScreen(1);
                        return;
                    }
                    case 3: /* zvolena linka pro jizdni rad */
                    {
                        // The list position picks the packed line code that action 1 stored in
                        // stopIndexes.
                        lineCode=stopIndexes[currentList.getSelectedIndex()];                        
                        lineName=currentList.getItemText(currentList.getSelectedIndex());
                        currentList.close();
                        showWaitScreen(2);
                        return;
                    }
                    case 4: /* zvolena zastavka pro jizdni rad */
                    {
                        // Here stopIndexes holds the stop codes of the chosen line, so the
                        // position is turned into a real stop code.
                        stopIndex=stopIndexes[currentList.getSelectedIndex()];                        
                        stopName=currentList.getItemText(currentList.getSelectedIndex());                                            
                        currentList.close();
                        // Action 8 checks how many directions the line has from this stop before a
                        // board is shown.
                        showWaitScreen(8); 
                        return;
                    }
                    case 5: /* zvoleny spoj pro jizdni rad ze zastavky */            
                    {
                        // No selected departure returns null and the command is ignored.
                        departure=boardScreen.getSelectedDeparture();
                        if (departure==null) return;
                        showWaitScreen(9);  
                        return;
                    }
                    case 7: /* zvolena zastavka pro spoje ze zastavky */
                    {
                        // The streamed list covers every stop in index order, so the position is
                        // used directly as the stop index.
                        stopIndex=currentList.getSelectedIndex();
                        stopName=currentList.getItemText(stopIndex);
                        currentList.close();
                        showWaitScreen(4);
                        return;
                    }
                    case 8: /* zvoleny cil cesty pro spoj ze zastavky */
                    {                                              
                        toStopIndex=currentList.getSelectedIndex();
                        toStopName=currentList.getItemText(toStopIndex);
                        currentList.close();
                        showWaitScreen(5);                        
                        return;
                    }
                    case 9: /* zvoleny spoj ze zastavky */
                    {
                        departure=boardScreen.getSelectedDeparture();
                        if (departure==null) return;
                        showWaitScreen(9);
                        return;
                    }
                    case 10: /* zvolena zastavka pro odjezdy */
                    {
                        stopIndex=currentList.getSelectedIndex();
                        stopName=currentList.getItemText(stopIndex);
                        currentList.close();
                        // Action 7 lists connections from this stop starting at minuteOfDay, set
                        // by the departure time form.
                        showWaitScreen(7);         
                        return;
                    }
                    case 11: /* zvoleny spoj ze zastavky */
                    {
                        // The connection list gives the departure under the cursor, or null when
                        // none.
                        departure=currentList.getSelectedDeparture();
                        if (departure==null) return;
                        currentList.close();
                        showWaitScreen(9);
                        return;
                    }
                    case 16: /* zvolen smer linky */
                    {
                        // Fixes the line's direction to the chosen one before action 10 builds its
                        // board.
                        line.setCursor(currentList.getSelectedIndex());                        
                        showWaitScreen(10);
                        return;
                    }
                    case 21: /* navigacni menu */
                    {                                
                        // Action 21 reads the chosen entry from previousScreen, which
                        // showWaitScreen sets to this menu.
                        showWaitScreen(21);                        
                        return;
                    }
                    default:
                        showWarning("Nešetřený příkaz vybrat.",null);
                        return;
                }
            }
            else if (command==reverseCommand)
            {
                // With more than two directions the choice list is shown again; otherwise advance
                // moves to the other direction and the board is rebuilt.
                if (line.getNextCount()>2)
                {
                    showWaitScreen(8);
                }
                else
                {
                    line.advance();
                    showWaitScreen(10);
                }
                return;
            }
            else if (command==nextConnectionCommand)
            {
                // Moves the connection list to its next departure.
                currentList.showNextDeparture();
                return;
            }
            else if (command==linesCommand)
            {
                // Lines and connections are only opened for a date inside the timetable's
                // validity.
                if (!timetable.isValidOn(date))
                    showWarning("Zadané datum je mimo platnost jízdního řádu.", null);
                else
                {
                    if (timetable.hasVariants())
                        showWaitScreen(11);
                    else
                        showWaitScreen(1);                        
                }
                return;                
            }
            else if (command==connectionsCommand)
            {
                if (!timetable.isValidOn(date))
                    showWarning("Zadané datum je mimo platnost jízdního řádu.", null);
                else
                    showWaitScreen(3);
                return;
            }            
            else if (command==departuresCommand)
            {                                
                // Takes hour and minute from the time field; for example 14:35 gives minuteOfDay
                // 875 for action 6 and then 7.
                Calendar calendar=Calendar.getInstance();
                calendar.setTime(dateField.getDate());
                minuteOfDay=calendar.get(Calendar.HOUR_OF_DAY)*60+calendar.get(Calendar.MINUTE);
                dateField=null;                
                showWaitScreen(6);                
                return;
            }
            else if (command==debugCommand)
            {
                showWaitScreen(12);
                return;
            }
            else if (command==switchViewCommand)
            {
                // Switches the board between its display modes.
                boardScreen.toggleView();
                return;
            }
            else if (command==rideCommand)
            {
                // The departure's offset selects its calendar rule, whose text is shown.
                showAlert(rules[departure.getOffset()].toString(),null);
                return;
            }
            else if (command==saveCommand)
            {
                switch (screenState)
                {
                    // Settings are applied before buildMenu so the rebuilt labels use the new
                    // diacritics choice; saveConfig then returns to the menu.
                    case 13:
                        applySettings();
                        buildMenu();
                        screenState=1;
                        saveConfig(menuList);
                        return;
                    default:
                        showWarning("Nešetřený příkaz uložit.",null);
                        return;
                }
            }
            else if (command==linkedDeparturesCommand)
            {
                // A negative timeAt means the selected row has no linked departure. Otherwise
                // the value becomes the start minute for the departure list from that stop.
                if (departure.timeAt(detailList.getSelectedIndex())>=0)
                {
                    minuteOfDay=departure.timeAt(detailList.getSelectedIndex());          
                    stopIndex=departure.stopCodeAt(detailList.getSelectedIndex());
                    stopName=departure.stopNameAt(detailList.getSelectedIndex());
                    showWaitScreen(7);
                }
                return;
            }
            else if (command==okCommand)
            {
                // State 17 is the date change form; a valid date updates the menu title, an
                // invalid one shows a warning over the same form.
                if (screenState==17)
                {
                    date=new CzechDate(dateField.getDate());
                    if (timetable.isValidOn(date))
                    {
                        menuList.setTitle(date.toString());
                        showMenu();
                    }
                    else
                    {
                        showWarning("Zadané datum "+date.toString()+" je mimo platnost jízdního řádu od "+timetable.getValidFromText()+" do "+timetable.getValidToText()+".", null);
                    }
                }
                else if (screenState==19)
                {
                    // State 19 is the name search box; its text selects the first matching entry
                    // in the list it was opened from.
                    if (previousScreen instanceof ListScreen)
                    {
                        if (display.getCurrent() instanceof TextBox)
                        {
                            ListScreen localPrevious=(ListScreen)previousScreen;                                        
                            TextBox box=(TextBox) display.getCurrent();                        
                            screenState=previousState;
                            display.setCurrent(localPrevious);                        
                            localPrevious.selectMatching(box.getString());                        
                            return;
                        }
                        else
                        {
                            showWarning("Zdroj události není TextBox.",null);
                            return;
                        }
                    }
                    else
                    {
                        showWarning("Zadání textu mimo seznam.",null);
                        return;
                    }                    
                }
                else
                {
                    showWarning("Nešetřený příkaz ok.", null);
                    return;
                }
                return;
            }
            else if (command==searchCommand)
            {
                // Action 18 opens the name search box over the current list.
                showWaitScreen(18);
                return;
            }
            else
            {
                showWarning("Neznámý příkaz",null);
            }
        }
        catch (ProgramException e)
        {
            showError(e.getMessage());
        }
        catch (Throwable t)
        {
            currentList=null;                    
            stopIndexes=null;
            boardScreen=null;
            board=null;
            detailList=null;                    
            line=null;
            connections=null;
            rules=null;
            System.gc();
            showError("Kritická chyba: "+t.toString());
            t.printStackTrace();
        }        
    }
    
    /**
     * Synchronized with showWaitScreen so the state and screen change together.
     */
    private synchronized void showMenu()
    {
        screenState=1;
        display.setCurrent(menuList);
    }
    
    /**
     * Saves the current screen and state before the wait form covers them, then starts a worker
     * for the action; the worker's synchronized run() waits if another action is still running.
     */
    private synchronized void showWaitScreen(int action)
    {
        previousScreen=display.getCurrent();
        previousState=screenState;
        statusItem.setText("");
        display.setCurrent(waitForm);
        this.action=action;
        new Thread(this).start();
    }
    
    // Action 11 //////////////////////////////////////////////////////////////////////////
    
    private final void showLineChoice()
    {
        // Action 11 lists the line types; the chosen position becomes lineType in state 2.
        String[] lines;
        try
        {
            lines=timetable.loadTitles();
        }
        catch (IOException e)
        {
            throw new ProgramException(e);
        }
        for (int i=0; i<lines.length; i++)
            lines[i]=CzechText.toAscii(lines[i]);
        currentList=new ListScreen(new StringIndex(CzechText.toAscii("Vyberte typ linky"),lines,true),textSize,false);
        currentList.addCommand(selectCommand);
        currentList.addCommand(backCommand);
        currentList.addCommand(exitCommand);
        currentList.setCommandListener(this);
        screenState=2;
        display.setCurrent(currentList);
    }
    
    // Action 8 //////////////////////////////////////////////////////////////////////////
    
    private final void showDirectionChoice()
    {        
        // Finds the next stops from the chosen stop: none gives a warning back to the stop list,
        // several give a direction list, one goes straight on to the board.
        line.computeNextStops((short)stopIndex);
        if (line.getNextCount()==0)
        {
            showWarning("Linka z dané zastávky nejede.",previousScreen);
            return;
        }
        else if (line.getNextCount()>1)
        {
            String[] checkpoints=line.getNextNames();
            for (int i=0; i<checkpoints.length; i++)
                checkpoints[i]=CzechText.toAscii(checkpoints[i]);
            currentList=new ListScreen(new StringIndex(CzechText.toAscii("Zvolte směr (následující zastávku)"),checkpoints,true),textSize,false);
            currentList.addCommand(selectCommand);
            currentList.addCommand(backCommand);
            currentList.addCommand(exitCommand);
            currentList.addCommand(mainScreenCommand);
            currentList.setCommandListener(this);
            screenState=16;
            display.setCurrent(currentList);
            return;
        }
        // One direction needs no choice; the new worker waits on the synchronized run() until this
        // one returns, then builds the board.
        action=10;
        new Thread(this).start();        
    }
        
    // Action 5 //////////////////////////////////////////////////////////////////////////
    
    private final void showConnections()
    {     
        try
        {
            // Action 5 loads calendars, finds lines that join the two stops on the date and builds
            // one board of all their trips.
            rules=timetable.loadCalendars();
        }
        catch (IOException e)
        {
            throw new ProgramException(e);
        }                        
        
        try
        {
            connections=timetable.findLinesBetween((short)stopIndex,(short)toStopIndex,rules,date,statusItem);            
        }
        catch (IOException e)
        {
            throw new ProgramException(e);
        }
        
        // No connection shows a warning and then the menu, with screenState set to match it.
        if (connections.length==0)           
        {
            screenState=1;

            showWarning("Mezi zastávkami "+stopName+" a "+toStopName+" nejede dne "+date.toString()+" žádný spoj.",menuList);
            return;
        }
                
        // For each line the next stops are computed from the origin, trips reaching the
        // destination are collected, and stop codes are merged into one set starting from null.
        Vector tripVector=new Vector();        
        short[] stopIndexes=null;        
        for (int l=0; l<connections.length; l++)
        {            
            connections[l].computeNextStops((short)stopIndex);
            connections[l].collectTrips(tripVector,toStopIndex);
            stopIndexes=connections[l].mergeStops(stopIndexes);
        }
               
        String[] stopNames;
        try
        {            
            // Names for the merged stop set are loaded once and handed to every line.
            stopNames=timetable.loadStopNames(stopIndexes);
        }
        catch (IOException e)
        {
            throw new ProgramException(e);
        }
        
	for (int l=0; l<connections.length; l++)
        {
            connections[l].setStopNames(stopIndexes,stopNames);
        }
        
        // The collected trips become the board's rows under the origin and destination titles.
        Trip[] trips=new Trip[tripVector.size()];
        tripVector.copyInto(trips);
        
        board=new DepartureTable("z",stopName,"do "+toStopName,trips);                
        boardScreen=new TimetableCanvas(board,textSize,true);
        boardScreen.addCommand(exitCommand);
        boardScreen.addCommand(backCommand);
        boardScreen.addCommand(selectCommand);
        boardScreen.addCommand(mainScreenCommand);
        boardScreen.addCommand(switchViewCommand);
        boardScreen.setCommandListener(this);
        screenState=9;

        display.setCurrent(boardScreen);
    }
    
    // Action 7 //////////////////////////////////////////////////////////////////////////
    
    private final void showStopConnections()
    {        
        // Action 7 loads calendars, finds lines leaving the chosen stop on the date and lists them
        // from minuteOfDay.
        try
        {
            rules=timetable.loadCalendars();        
        }
        catch (IOException e)
        {
            throw new ProgramException(e.toString());
        }       
        
        // The following day is passed to the connection list together with the date's lines.
        CzechDate nextDate=date.nextDay();
        
        try
        {
            connections=timetable.findLinesFrom((short)stopIndex,rules,date,statusItem);
        }
        catch (IOException e)
        {
            throw new ProgramException(e);
        }
        
        if (connections.length==0)
        {
            screenState=1;        
            showWarning("Ze zastávky "+stopName+" nejede dne "+date.toString()+" žádný spoj.",menuList);
            return;
        }
        
        // Stop codes of all lines are merged so names are loaded in one call and shared by the
        // lines.
        short[] stopIndexes=null;        
        for (int l=0; l<connections.length; l++)
        {    
            stopIndexes=connections[l].mergeStops(stopIndexes);
        }
        
        String[] stopNames;
        try
        {
            stopNames=timetable.loadStopNames(stopIndexes);
        }
        catch (IOException e)
        {
            throw new ProgramException(e);
        }
	for (int l=0; l<connections.length; l++)
        {
            connections[l].setStopNames(stopIndexes,stopNames);
        }
        
        // The list starts at minuteOfDay; nextConnectionCommand moves it on.
        ConnectionList stopBoard=new ConnectionList((short)stopIndex,CzechText.toAscii(stopName),connections,minuteOfDay,nextDate);                        
        currentList=new ListScreen(stopBoard,textSize,false);
        currentList.addCommand(selectCommand);
        currentList.addCommand(nextConnectionCommand);
        currentList.addCommand(backCommand);  
        currentList.addCommand(exitCommand);
        currentList.addCommand(mainScreenCommand);
        currentList.setCommandListener(this);
        screenState=11;

        display.setCurrent(currentList);
    }
    
    // Action 13 ///////////////////////////////////////////////////////////////////////
    
    private final void showSettings()
    {
        // Action 13 shows the size, diacritics and hour correction choices, preselected from the
        // current values.
        Form form=new Form(CzechText.toAscii("Nastavení"));
        sizeChoice=new ChoiceGroup(CzechText.toAscii("Velikost písma "),Choice.EXCLUSIVE,new String[] { CzechText.toAscii("Malé"), CzechText.toAscii("Střední"), CzechText.toAscii("Velké") },null);
        // Any other size shows as large.
        if (textSize==Font.SIZE_SMALL)
            sizeChoice.setSelectedIndex(0,true);
        else if (textSize==Font.SIZE_MEDIUM)
            sizeChoice.setSelectedIndex(1,true);
        else
            sizeChoice.setSelectedIndex(2,true);
        diacriticsChoice=new ChoiceGroup(CzechText.toAscii("Zobrazovat diakritiku "),Choice.EXCLUSIVE,new String[] { "Ano", "Ne" },null);
        // The first choice means diacritics are shown.
        if (CzechText.isCzech())
            diacriticsChoice.setSelectedIndex(0,true);
        else
            diacriticsChoice.setSelectedIndex(1,true);
        // Current time with the present correction; itemStateChanged refreshes it when the
        // correction changes.
        timeItem=new StringItem(CzechText.toAscii("Čas "),CzechDate.currentTimeStamp());
        /* korekce casu v krocich od -2 do +2 hodin */
        timeCorrectionChoice=new ChoiceGroup(CzechText.toAscii("Korekce hodin "),Choice.EXCLUSIVE,
            new String[] { "-2", "-1", "0", "1", "2" },null);
        // Offsets -2 to +2 map to positions 0 to 4; for example an offset of -1 selects position
        // 1.
        timeCorrectionChoice.setSelectedIndex(CzechDate.hourOffset+2,true);
        
        // Listens to the form so the time preview follows the correction choice before saving.
        form.setItemStateListener(this);
        form.append(sizeChoice);
        form.append(diacriticsChoice);
        form.append(timeItem);
        form.append(timeCorrectionChoice);
        form.addCommand(exitCommand);
        form.addCommand(backCommand);
        form.addCommand(saveCommand);        
        form.setCommandListener(this);
        screenState=13;

        display.setCurrent(form);
    }
        
    // Action 16 //////////////////////////////////////////////////////////////////////////    
    
    private void showDateChange()
    {
        // Action 16 offers a date field set to today with correction; the form has ok and exit but
        // no back.
        Form form=new Form(CzechText.toAscii("Změnit datum"));
        dateField=new DateField(CzechText.toAscii("Zvolte datum"),DateField.DATE);
        dateField.setDate(CzechDate.nowWithOffset());
        form.append(dateField);
        form.addCommand(exitCommand);
        form.addCommand(okCommand);
        form.setCommandListener(this);
        screenState=17;
        display.setCurrent(form);
    }
        
    // Action 17 //////////////////////////////////////////////////////////////////////////    
    
    private final void showAbout()
    {
        // Action 17 shows the same info text as the menu ticker.
        Form form=new Form(CzechText.toAscii("O programu"));
        form.append(infoText);
        form.addCommand(exitCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        screenState=18;
        display.setCurrent(form);        
    }            
        
    // Action 18 //////////////////////////////////////////////////////////////////////////      
    
    private final void showTextInput()
    {
        // Action 18 takes up to 100 characters; ok in state 19 matches them against the list saved
        // in previousScreen.
        TextBox box=new TextBox("Zadejte začátek názvu","",100,TextField.ANY);
        box.addCommand(exitCommand);
        box.addCommand(okCommand);
        box.setCommandListener(this);
        screenState=19;
        display.setCurrent(box);
    }                        
    
    // Action 19 //////////////////////////////////////////////////////////////////////////        
    
    private final void showMapScreen()
    {
        // Action 19 shows the map image; a size command is added only when the second image
        // exists.
        ImageViewer screen=new ImageViewer("/mapa.png");
        screen.addCommand(exitCommand);
        screen.addCommand(backCommand);
        if (getClass().getResourceAsStream("/mapam.png")!=null)        
            screen.addCommand(new MapSizeCommand(screen,5));
        screen.setCommandListener(this);
        screenState=20;
        display.setCurrent(screen);
    }
    
    // Action 20 //////////////////////////////////////////////////////////////////////////    
    
    private final void showMenuFile()
    {
        // The navigation file holds a title, then pairs of screen name and file name until the
        // end; the menu lists the names and skips the file names.
        InputStream is=getClass().getResourceAsStream("/menu.adv");
        DataInputStream dis=new DataInputStream(is);
        try
        {
            List menu=new List(CzechText.toAscii(dis.readUTF()),Choice.IMPLICIT);
            try
            {
                while (true)
                {
                    // The end of the file stops the loop with EOFException, which is the normal
                    // way out, and then shows the menu.
                    menu.append(CzechText.toAscii(dis.readUTF()),null);
                    dis.readUTF();
                }
            }
            catch (EOFException e)
            {
                menu.addCommand(exitCommand);
                menu.addCommand(backCommand);
                menu.setCommandListener(this);
                screenState=21;
                display.setCurrent(menu);
            }
        }
        catch (IOException e)
        {
            throw new ProgramException(e);
        }
        finally
        {
            // The stream is closed whether reading ends normally or fails.
            try
            {
                dis.close();
            }
            catch (IOException e)
            {
                throw new ProgramException(e);
            }
        }
    }
    
    // Action 21 //////////////////////////////////////////////////////////////////////////    
    
    private final void showStopNavigation()
    {
        // The chosen position is read from the navigation menu captured as previousScreen, so
        // anything else there is an error.
        if (!(previousScreen instanceof List))
            throw new ProgramException("Chyba navigace ("+previousScreen.getClass().getName()+")");        
        
        List menu=(List)previousScreen;
            
        InputStream is=getClass().getResourceAsStream("/menu.adv");
        DataInputStream dis=new DataInputStream(is);
        String fileName;
        String screenName=null;
        try
        {
            // Reads past the title, then one pair per loop pass up to the chosen position; for
            // position 2 three pairs are read and the last one is kept.
            fileName=dis.readUTF();
            for (int i=menu.getSelectedIndex(); i>=0; i--)
            {
                screenName=dis.readUTF();
                fileName=dis.readUTF();
            }
        }
        catch (IOException e)
        {
            throw new ProgramException(e);
        }
        finally
        {
            try
            {
                dis.close();
            }
            catch (IOException e)
            {
                throw new ProgramException(e);
            }
        }
        // The chosen file name is opened first only to check that the resource exists; FileScreen
        // opens it again by the same name.
        String resourceName="/"+fileName+".adv";
        is=getClass().getResourceAsStream(resourceName);
        if (is==null)
            throw new ProgramException("Nelze otevřít soubor: "+resourceName);
        try
        {
            is.close();
            Displayable console=new FileScreen(CzechText.toAscii(screenName),"/"+fileName+".adv");
            console.addCommand(exitCommand);
            console.addCommand(backCommand);
            console.addCommand(mainScreenCommand);
            console.setCommandListener(this);   
            screenState=22;
            display.setCurrent(console);
        }
        catch (IOException e)
        {
            throw new ProgramException(e);
        }
    }
    
    /**
     * Shows an info alert that stays until dismissed, then returns to after, or to the current
     * screen when after is null.
     */
    private void showAlert(String text,Displayable after)
    {
        Alert alert=new Alert(null,CzechText.toAscii(text),null,AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        if (after!=null)
            display.setCurrent(alert,after);
        else
            display.setCurrent(alert);
    }

    private void showWarning(String text,final Displayable after)
    {
        final Alert alert=new Alert(CzechText.toAscii("Upozornění"),CzechText.toAscii(text),null,AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        // A worker warns with a next screen. The alert waits in the display's queue behind the wait
        // form that showWaitScreen requested, or that form would replace it.
        if (after!=null)
            display.callSerially(new Runnable()
            {
                public void run()
                {
                    display.setCurrent(alert,after);
                }
            });
        else
            display.setCurrent(alert);
    }
    
        
    /**
     * Replaces the current screen with an error form whose only command is exit, and sets state 0
     * to match.
     */
    private void showError(String text)
    {
        Form form=new Form(CzechText.toAscii("Chyba"));
        form.append(CzechText.toAscii(text));      
        form.addCommand(exitCommand);
        form.setCommandListener(this);
        screenState=0;
        display.setCurrent(form);
    }

 
    
    
    /**
     * Copies the settings form choices into the text size, the diacritics switch and the hour
     * offset.
     */
    private void applySettings()
    {
        // showSettings maps them back to the choices in the same order.
        switch (sizeChoice.getSelectedIndex())
        {
            case 0: textSize=Font.SIZE_SMALL; break;
            case 1: textSize=Font.SIZE_MEDIUM; break;
            case 2: textSize=Font.SIZE_LARGE; break;          
        }
        
        switch (diacriticsChoice.getSelectedIndex())
        {
            case 0: CzechText.setCzech(true); break;
            case 1: CzechText.setCzech(false); break;
        }
        
        // Position 0 to 4 becomes an offset of -2 to +2.
        CzechDate.hourOffset=timeCorrectionChoice.getSelectedIndex()-2;        
    }
    
    /**
     * Performs the stored action on the worker thread and ends by showing a new screen, a warning
     * or an error; synchronized so two workers never run together.
     */
    public synchronized void run()
    {
        try
        {
            switch (action)
            {
                case 1: /* vyber linky pro jizdni rad */
                {
                    try
                    {
                        // Action 1 loads the calendars that action 2 later uses to filter the
                        // chosen line.
                        rules=timetable.loadCalendars();
                    }
                    catch (IOException e)
                    {
                        throw new ProgramException(e.toString());
                    }
                    String[] names;
                    try
                    {
                        names=timetable.loadLineNames(lineType);
                    }
                    catch (IOException e)
                    {
                        throw new ProgramException(e.toString());
                    }
                    // Each code puts the type into the high byte; for example type 2 and position
                    // 5 give 2*256+5 = 517.
                    stopIndexes=new short[names.length];
                    for (int i=0; i<stopIndexes.length; i++)
                    {                                                
                        stopIndexes[i]=(short)((lineType<<8)|i);
                        names[i]=CzechText.toAscii(names[i]);
                    }
                    currentList=new ListScreen(new StringIndex(CzechText.toAscii("Vyberte linku"),names,true),textSize,true);
                    currentList.addCommand(selectCommand);
                    currentList.addCommand(backCommand);
                    currentList.addCommand(exitCommand);
                    currentList.addCommand(searchCommand);
                    if (timetable.hasVariants())
                        currentList.addCommand(mainScreenCommand);
                    currentList.setCommandListener(this);
                    screenState=3;

                    display.setCurrent(currentList);   
                    return;
                }                
                case 2: /* vyber zastavky pro jizdni rad */
                {
                    try
                    {
                        // Loads the chosen line with progress on the wait form.
                        line=timetable.loadLine(lineCode,lineName,statusItem);    
                    }
                    catch (IOException e)
                    {                        
                        throw new ProgramException(e.toString());
                    }                    
                    // Keeps only the trips that run on the date under the rules loaded in action
                    // 1.
                    line.filterByDate(rules,date,false);                                                
                    // Collects the stop codes of the remaining trips, starting from an empty set.
                    short[] stopIndexes=line.mergeStops(null);
                    String[] stopNames;
                    try
                    {
                        stopNames=timetable.loadStopNames(stopIndexes);
                    }
                    catch (IOException e)
                    {
                        showError(e.toString());
                        break;
                    }
                    // No names means the line does not run that day; the warning then returns to
                    // the line list.
                    if (stopNames==null)
                        showWarning("Linka "+line.getName()+" dne "+date.toString()+" nejede.",previousScreen);                        
                    else
                    {
                        // The field takes the stop codes only on success, so the select in state 4
                        // maps positions to them.
                        this.stopIndexes=stopIndexes;
                        line.setStopNames(stopIndexes,stopNames);                        
                        for (int i=0; i<stopNames.length; i++)
                            stopNames[i]=CzechText.toAscii(stopNames[i]);
                        currentList=new ListScreen(new StringIndex(CzechText.toAscii("Jízdní řád ze zastávky"),stopNames,true),textSize,true);
                        currentList.addCommand(selectCommand);
                        currentList.addCommand(backCommand);
                        currentList.addCommand(exitCommand);
                        currentList.addCommand(mainScreenCommand);
                        currentList.addCommand(searchCommand);
                        currentList.setCommandListener(this);
                        screenState=4;
                        display.setCurrent(currentList);
                    }
                    return;
                }
                case 3: /* zastavky pro spoje ze zastavky */
                {                    
                    // Action 3 streams all stop names from the timetable's name file, so list
                    // positions equal stop indexes.
                    currentList=new ListScreen(new StreamedStringIndex(CzechText.toAscii("Spoje ze zastávky"),timetable.getNamesPath(),true,timetable.isWideIndex()),textSize,true);
                    currentList.addCommand(selectCommand);
                    currentList.addCommand(backCommand);
                    currentList.addCommand(exitCommand);
                    currentList.addCommand(searchCommand);
                    currentList.setCommandListener(this);
                    screenState=7;
                    display.setCurrent(currentList);   
                    return;
                }   
                case 4: /* zastavky pro spoje do zastavky */
                {                    
                    // Action 4 is the destination list; its choice becomes toStopIndex in state 8.
                    currentList=new ListScreen(new StreamedStringIndex(CzechText.toAscii("Spoje do zastávky"),timetable.getNamesPath(),true,timetable.isWideIndex()),textSize,true);
                    currentList.addCommand(selectCommand);
                    currentList.addCommand(backCommand);
                    currentList.addCommand(exitCommand);
                    currentList.addCommand(mainScreenCommand);
                    currentList.addCommand(searchCommand);
                    currentList.setCommandListener(this);
                    screenState=8;
                    display.setCurrent(currentList);   
                    return;
                }   
                case 5: /* findLinesBetween */
                {
                    showConnections();
                    return;
                }    
                case 6: /* zastavky pro odjezdy */
                {                    
                    // Action 6 lists all stops for departures; its choice goes to action 7.
                    currentList=new ListScreen(new StreamedStringIndex(CzechText.toAscii("Odjezdy ze zastávky"),timetable.getNamesPath(),true,timetable.isWideIndex()),textSize,true);
                    currentList.addCommand(selectCommand);
                    currentList.addCommand(backCommand);
                    currentList.addCommand(exitCommand);
                    currentList.addCommand(searchCommand);
                    currentList.setCommandListener(this);
                    screenState=10;
                    display.setCurrent(currentList);   
                    return;
                }
                case 7: /* findLinesFrom */
                {
                    showStopConnections();
                    return;
                }
                case 8: /* volba smeru linky */
                {
                    showDirectionChoice();
                    return;
                }
                case 9: /* detail spoje */
                {                    
                    // Action 9 lists the departure's stops and times; a row's time, stop code and
                    // name feed the linked departures command.
                    String[] array=departure.describeTimes();
                    // With no times the previous screen is shown again. showWaitScreen never
                    // changed screenState, so it still matches that screen.
                    if (array==null)
                    {
                        display.setCurrent(previousScreen);
                        System.out.println("null!");
                        break;
                    }
                    detailList=new ListScreen(new StringIndex(departure.getLineName()+" - detail spoje",array,false),textSize,false);                    
                    detailList.addCommand(exitCommand);
                    detailList.addCommand(backCommand);
                    detailList.addCommand(mainScreenCommand);
                    detailList.addCommand(rideCommand);
                    detailList.addCommand(linkedDeparturesCommand);
                    detailList.setCommandListener(this);
                    previousState=screenState;
                    screenState=6;
                    display.setCurrent(detailList);
                    return;
                }
                case 10: /* board linky */
                {
                    // Builds the board for the line's current direction; an empty board gives a
                    // warning back to the saved screen.
                    board=line.buildBoard();                                                    
                    if (board.getCount()==0)
                    {
                        showWarning("Linka "+line.getName()+" dne "+date.toString()+" z dané zastávky nejede.",previousScreen);
                        return;
                    }                
                    boardScreen=new TimetableCanvas(board,textSize,true);
                    boardScreen.addCommand(exitCommand);
                    boardScreen.addCommand(backCommand);
                    boardScreen.addCommand(selectCommand);
                    // Reverse is only offered when the line leaves the stop in more than one
                    // direction.
                    if (line.getNextCount()>1)
                        boardScreen.addCommand(reverseCommand);
                    boardScreen.addCommand(mainScreenCommand);
                    boardScreen.addCommand(switchViewCommand);
                    boardScreen.setCommandListener(this);                
                    screenState=5;
                    display.setCurrent(boardScreen);                                                                          
                    return;
                }
                case 11: /* vyber typu linky */
                {
                    showLineChoice();
                    return;
                }
                case 12: /* ladici informace */
                {
                    // Action 12 collects time zone, memory and descriptor values for display.
                    String tzName=TimeZone.getDefault().getID();
                    String tzCount=Integer.toString(TimeZone.getAvailableIDs().length);
                    String totalMemory=Long.toString(Runtime.getRuntime().totalMemory());
                    String freeMemory=Long.toString(Runtime.getRuntime().freeMemory());
                    String midletName=getAppProperty("MIDlet-Name");
                    String midletVendor=getAppProperty("MIDlet-Vendor");
                    String midletVersion=getAppProperty("MIDlet-Version");        
                    Form debugScreen=new Form(CzechText.toAscii("Ladicí informace"));
                    debugScreen.append(new StringItem(CzechText.toAscii("Implicitní časové pásmo "),tzName));
                    debugScreen.append(new StringItem(CzechText.toAscii("Počet časových pásem "),tzCount));
                    debugScreen.append(new StringItem(CzechText.toAscii("Paměť celkem "),totalMemory));
                    debugScreen.append(new StringItem(CzechText.toAscii("Paměť volná "),freeMemory));                    
                    debugScreen.append(new StringItem(CzechText.toAscii("Name "),CzechText.toAscii(midletName)));
                    debugScreen.append(new StringItem(CzechText.toAscii("Vendor "),CzechText.toAscii(midletVendor)));
                    debugScreen.append(new StringItem(CzechText.toAscii("Version "),CzechText.toAscii(midletVersion)));
                    debugScreen.addCommand(exitCommand);
                    debugScreen.addCommand(backCommand);                    
                    debugScreen.setCommandListener(this);
                    screenState=12;
                    display.setCurrent(debugScreen);
                    return;
                }
                case 13: /* nastaveni */
                {
                    showSettings();
                    return;
                }
                case 15: /* cas odjezdu */
                {
                    Form chooseForm=new Form(CzechText.toAscii("Odjezdy"));
                    dateField=new DateField(CzechText.toAscii("Zvolte čas odjezdu"),DateField.TIME);
                    Date currentTime=CzechDate.nowWithOffset();
                    // The remainder of 86,400,000 ms keeps only the time within the day, so the
                    // time field starts at the current time of day.
                    Date initialTime=new Date((currentTime.getTime()%(86400*1000)));
                    dateField.setDate(initialTime);
                    chooseForm.append(dateField);
                    chooseForm.addCommand(exitCommand);
                    chooseForm.addCommand(backCommand);
                    chooseForm.addCommand(departuresCommand);
                    chooseForm.setCommandListener(this);
                    screenState=15;
                    display.setCurrent(chooseForm);
                    return;
                }
                case 16: /* zmena data */
                {
                    showDateChange();
                    return;
                }
                case 17: /* o programu */
                {
                    showAbout();
                    return;
                }
                case 18: /* zadani nazvu */
                {
                    showTextInput();
                    return;
                }
                case 19: /* mapa */
                {
                    showMapScreen();
                    return;
                }
                case 20: /* menu.adv */
                {
                    showMenuFile();
                    return;
                }
                case 21: /* navigace */
                {
                    showStopNavigation();
                    return;
                }
                default:
                {
                    // An action number with no case ends in the error form.
                    throw new ProgramException("Neznama akce: "+action);
                }
            }
        }
        catch (ProgramException e)
        {
            showError(e.toString());
        }
        catch (Throwable t)
        {
            currentList=null;
            stopIndexes=null;
            boardScreen=null;
            board=null;
            detailList=null;
            line=null;
            connections=null;
            rules=null;
            System.gc();
            showError("Kritická chyba: "+t.toString());
            t.printStackTrace();
        }
    }
    
    /**
     * Static entry point for other classes; releases the same data as the handlers above and shows
     * the error through the saved instance.
     */
    public static void handleFatalError(Throwable t)
    {
            instance.currentList=null;
            instance.stopIndexes=null;
            instance.boardScreen=null;
            instance.board=null;
            instance.detailList=null;
            instance.line=null;
            instance.connections=null;
            instance.rules=null;
            System.gc();
            instance.showError("Kritická chyba: "+t.toString());
            t.printStackTrace();
    }
    
    /**
     * Overwrites the loaded settings with the current values, deletes the store and writes one new
     * record, so the store holds a single configuration record.
     */
    private void saveConfig(Displayable source)
    {
        ConfigStore config=ConfigStore.load();
        config.diacritics=CzechText.isCzech();
        config.textSize=textSize;
        config.hourOffset=CzechDate.hourOffset;
        try 
        {
            try
            {
                // A missing store only means nothing was saved before.
                RecordStore.deleteRecordStore("config");
            }
            catch (RecordStoreNotFoundException e)
            {
                // ignore, nothing to delete
            }
            RecordStore record;
            try
            {
                record=RecordStore.openRecordStore("config",true);
            }
            catch (RecordStoreNotFoundException e)
            {
                throw new ProgramException(e);
            }
            ByteArrayOutputStream baos=new ByteArrayOutputStream();
            DataOutputStream dos=new DataOutputStream(baos);
            try
            {
                // The record layout is int hourOffset, int textSize, boolean diacritics, in that order.
                // Anything reading it must use the same order.
                dos.writeInt(config.hourOffset);
                dos.writeInt(config.textSize);                
                dos.writeBoolean(config.diacritics);

            }
            catch (IOException e)
            {
                throw new ProgramException(e);
            }
            byte[] bytes=baos.toByteArray();
            try
            {
                // A failed write closes the store first and rethrows to the outer handler, which
                // shows a warning.
                record.addRecord(bytes,0,bytes.length);
            }
            catch (RecordStoreNotOpenException e)
            {
                throw new ProgramException(e);
            }
            catch (RecordStoreException e)
            {
                record.closeRecordStore();
                throw e;
            }
            try
            {
                record.closeRecordStore();
            }
            catch (RecordStoreNotOpenException e)
            {
                throw new ProgramException(e);
            }
        }
        catch (RecordStoreException e)
        {
            showWarning("Nepodařilo se uložit konfiguraci: "+e.toString(),source);            
            return;
        }
        // On success a confirmation alert returns to source, here the main menu.
        showAlert("Nastavení uloženo.",source);
    }
    
    /**
     * Only the hour correction changes the form live: the time preview is recomputed with the
     * selected offset before anything is saved.
     */
    public void itemStateChanged(Item item)
    {
        if (item==timeCorrectionChoice)
        {
            timeItem.setText(CzechDate.timeStampAt(timeCorrectionChoice.getSelectedIndex()-2));
        }
    }
}
