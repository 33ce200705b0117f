import java.io.ByteArrayOutputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;

//записыватель голосовых сообщений
public final class VoiceRecorder{
    public Player player; //проигрыватель
    public RecordControl recordControl; //управление записью
    public ByteArrayOutputStream buffer; //место записи хранения записи
    public byte[] recordedBytes; //записываемый звук, в виде потока байт

    //начало записи
    public final void start(){
        //инициализация буфера
        buffer=new ByteArrayOutputStream();
        try{
            //инициализация плеера и запуск рекордера
            player=Manager.createPlayer("capture://audio");
            player.realize();
            recordControl=(RecordControl)player.getControl("RecordControl");
            recordControl.setRecordStream(buffer);
            recordControl.startRecord();
            System.out.println("Record Start");
            player.start();
        }catch(Exception ex){
            System.out.println("Ошибка startRecord "+ex);
            //освободить устройство записи
            if(player!=null){
                player.close();
            }
        }
    }

    //остановка записи и получение записанных данных
    public final byte[] stopAndGetBytes(){
        try{
            player.stop();
            recordControl.stopRecord();
            recordControl.commit();
            System.out.println("Recording Complete");
            player.close();
            recordedBytes=buffer.toByteArray();
            buffer.close();
            System.out.println("Запись имеет размер "+recordedBytes.length);
        }catch(Exception ex){
            System.out.println("Error in Record Complete "+ex);
            //записи нет- прежняя запись не отправляется
            recordedBytes=null;
        }
        return recordedBytes;
    }
}
