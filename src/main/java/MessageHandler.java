import javax.microedition.lcdui.StringItem;

//класс обрабатывающий полученные сообщения
public final class MessageHandler{
    public Main main; //экземпляр Main
    public SoundNotifier notifier = new SoundNotifier(); //экземпляр уведомлятора

    //конструктор
    public MessageHandler(Main main){
        this.main=main;
    }

    //полученное сообщение
    public final void receiveMessage(String machineName,String message){
        //если уведомления включены
        if(main.settings.notificationsEnabled){
            //Вывод сообщения на экран
            main.message("Вам пришло сообщение: " + message, 1);
        }

        //если звуки включены
        if(main.settings.soundsEnabled){
            notifier.play("/message.wav");
        }
        //развертка
        System.out.println("Принято текстовое сообщение");

        //создание экземпляра полученного сообщения
        StringItem st = new StringItem(machineName+": ", message);

        //добавление сообщения на экран
        main.client.messagesForm.append(st);
    }
}
