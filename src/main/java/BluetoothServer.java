/*
 * Runs a Bluetooth SPP server that receives text and voice messages, one message per incoming
 * connection. The constructor starts run() on its own thread, which opens the service and then
 * loops in waitForClient. For each client, the first byte picks the message type. A 't' message is
 * read as a sender name and a text and passed to MessageHandler. An 's' message is read as a
 * length-prefixed byte block and handed to main.listenMessage, and the player screen is shown. The
 * input, connection, last and buffer fields are reused for each connection and are touched only by
 * the server thread.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

//класс сервера
public final class BluetoothServer implements Runnable{
    public Main main; //экземпляр Main
    private StreamConnectionNotifier connectionNotifier; //сетевой уведомитель
    private StreamConnection connection; //сетевое соединение
    private InputStream input; //поток чтения
    private MessageHandler messageHandler; //класс обрабоки сообщений
    public ListenCanvas listenCanvas; //canvas для обработки
    public SoundNotifier notifier=new SoundNotifier(); //уведомитель

    //конструктор
    //нужен для создания сервера
    public BluetoothServer(Main main){
        this.main=main;
        //получение локального устройства
        try{
            LocalDevice.getLocalDevice();
        }catch(Exception ex){
            System.out.println("Ошибка Server <init>"+ex);
        }
        // The constructor returns while the new thread opens the service and blocks waiting for a
        // client.
        new Thread(this).start();
        messageHandler=new MessageHandler(main);
        //если звуки включены- воспроизвести соответствующий звуковой файл
        if(main.settings.soundsEnabled){
            notifier.play("/startup.wav");
        }
        listenCanvas=new ListenCanvas(main);
        listenCanvas.setTitle("Звуковое сообщение");
    }

    //метод запуска сервера
    public final void run(){
        try{
            //установка соединения на указанном порте
            connectionNotifier=(StreamConnectionNotifier)Connector.open("btspp://localhost:"+Main.uuid);
            System.out.println("Сервер стартовал");
            waitForClient();
        }catch(Exception ex){
            main.message("Ошибка start Server "+ex,0);
        }
    }

    //ожидание подключения клиента
    private void waitForClient(){
        // The loop ends only when acceptAndOpen throws, for example once the notifier is closed.
        while(true){
            try{
                //разрешены приходящие сообщения
                connection=connectionNotifier.acceptAndOpen();
            }catch(Exception ex){
                //уведомитель закрыт- сервер больше не принимает
                System.out.println("Error in waitClient "+ex);
                return;
            }
            // A failure while reading one message closes only that connection, and the loop goes
            // on to accept the next client.
            try{
                System.out.println("Клиент подключился");
                input=connection.openInputStream();
                //читаем принятое сообщение
                readMessageType();
                input.close();
                //каждое сообщение принимается по отдельному соединению
                connection.close();
            }catch(Exception ex){
                System.out.println("Error in waitClient "+ex);
                try{
                    connection.close();
                }catch(Exception e){}
            }
        }
    }
    /**
     * These fields are shared by readTextMessage's two read loops and keep their values between
     * messages.
     */
    private int last;
    private StringBuffer buffer;

    //читаем сообщение
    private void readMessageType(){
        try{
            //читаем тип принятого сообщения
            char readChar=(char)input.read();
            if(readChar=='t'){
                readTextMessage();
            }else if(readChar=='s'){
                readSound();
            }
        }catch(Exception ex){
            System.out.println("Error in messageType "+ex);
        }
    }

    //принимаем текстовое сообщение
    private void readTextMessage(){
        System.out.println("Принимается текстовое сообщение");
        try{
            //получаем имя отпраившеля
            InputStreamReader reader=new InputStreamReader(input,"UTF-8");
            buffer=new StringBuffer();
            while((last=reader.read())!=-1 && last!='\r'){
                buffer.append((char)last);
            }
            String machineName=buffer.toString();

            //принимаем текст
            buffer=new StringBuffer();
            // The text has no length field; it runs until the client closes its stream.
            while((last=reader.read())!=-1){
                buffer.append((char)last);
            }
            String message=buffer.toString();

            //обрабатываем сообщение
            messageHandler.receiveMessage(machineName, message);
            reader.close();
        }catch(Exception ex){
            System.out.println("Error in readTextMessage "+ex);
        }
    }

    //читаем звук
    private void readSound(){
        System.out.println("Чтение байт");
        try{
            //читаем данные звука
            byte[] soundToPlay=readBytes();
            System.out.println("  Попытка воспроизведения");
            //попытка проиграть звук
            main.listenMessage.play(new ByteArrayInputStream(soundToPlay));
            System.out.println("Отображение экрана плеера");
            main.display.setCurrent(listenCanvas);
            System.out.println("Экран отображён");
        }catch(Exception ex){
            System.out.println("Error in readSound "+ex);
        }
    }

    //читаем байты
    private byte[] readBytes(){
        // If readSize fails it returns 0, the loop below never runs, and an empty array is
        // returned.
        int size=readSize();
        ByteArrayOutputStream bytes=new ByteArrayOutputStream();
        try {
            //данные могут приходить частями- читаем до нужного размера
            byte[] chunk=new byte[1024];
            int offset=0;
            int count;
            // Each read is capped at what is still owed. With size 2500, reads ask for at most
            // 1024, 1024, then 452 bytes; if the stream ends early, fewer bytes are returned.
            while(offset<size && (count=input.read(chunk, 0, Math.min(chunk.length, size-offset)))!=-1){
                bytes.write(chunk, 0, count);
                offset+=count;
            }
        }catch(Exception ex) {
            System.out.println("Error in bytesRead "+ex);
        }
        return bytes.toByteArray();
    }

    //читаем размер принятого сообщения для обработки
    private int readSize(){
        StringBuffer number=new StringBuffer();
        char readChar;
        int value;
        int no=0;
        try{
            // The size arrives as ASCII decimal digits ended by '\r', so "2500\r" gives 2500. A
            // non-digit makes parseInt throw, and the result stays 0.
            while((value=input.read())!=-1 && (readChar=(char)value)!='\r' ){
                number.append(readChar);
            }
            no=Integer.parseInt(number.toString());
            System.out.print("Размер принятого звукового сообщения (байт) "+no);
        }catch(Exception ex){
            System.out.println("Error in readSize "+ex);
        }
        return no;
    }
}
