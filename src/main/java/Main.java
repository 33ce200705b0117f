import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet{
    public Display display=Display.getDisplay(this); //экран
    public List menuList; //список меню
    public Alert alert; //сообщение с предупреждением или об ошибке
    public BluetoothServer server; //сервер
    public BluetoothClient client; //клиент
    public SettingsScreen settings; //менеджер настроек
    public VoiceRecorder record; //записывалка звука
    public AudioPlayer listenMessage; //проиргрыватель звука
    public static String uuid="8282"; //уникальный номер сервиса

    //запуск MIDlet
    public void startApp(){
        //Проверки подлинности приложения - подлинное? а)Да б Нет
        if(getAppProperty("MIDlet-Vendor").equals("Demo Soft")){
            try{
                if(PushRegistry.listConnections(true).length==0){
                    PushRegistry.registerConnection(
                            "btspp://localhost:"+uuid,
                            "Main","*");
                }
            }catch(Exception e){}
            settings=new SettingsScreen(this); //создание шаблона настройки
            settings.load();
            record=new VoiceRecorder();
            server=new BluetoothServer(this);
            client=new BluetoothClient(this);
            listenMessage=new AudioPlayer(this);
        }else{
           //Вывод сообщения об ошибке
            message("Приложение повреждено", 0);
            try{
                Thread.currentThread().sleep(2000);
            }catch(InterruptedException e){
                e.printStackTrace();
            }
            notifyDestroyed(); //завершить работу приложения
        }
    }

    //при приостановке приложения
    public void pauseApp() {
    }

    //при закрытии приложения
    public void destroyApp(boolean unconditional) {
    }

    //метод вывода сообщения для пользователя
    //тип сообщения: 0 - ошибка, 1 - уведомление
    public void message(String message,int type){
        switch (type){
            case 0:
                //предупредить пользователя о том, что произошла ошибка
                alert=new Alert("Ошибка","Ошибка: "+message,null,AlertType.ERROR);
                break;
            case 1:
                //предупредить пользователя о чём-то
                alert=new Alert("Уведомление",message,null,null);
        }
        try{//вывод сообщения на экран
            display.setCurrent(alert);
        }catch(Exception ex){}
    }
}
