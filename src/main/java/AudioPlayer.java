import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

//класс для воспроизведения записи
public final class AudioPlayer implements Runnable{
    public Player player; //играет записанный звук
    public InputStream stream; //поток с записанным звуком
    public Main main; //экземпляр Main

    //конструктор
    public AudioPlayer(Main main){
        this.main=main;
    }

    //воспроизведение звука
    public final void play(InputStream stream){
        this.stream=stream;
        new Thread(this).start();
    }

    //вкл/выкл
    public final void togglePlayback(){
        if(player != null){
            try {
                if (player.getState() == Player.STARTED) {
                    //если звук  воспроизводится- остановить
                    player.stop();
                } else {
                    //если звук неактивен -запустить
                    player.start();
                }
            }catch(MediaException e){
                System.out.println("Ошибка togglePlayback "+e);
            }catch(Exception ex){
                System.out.println("Ошибка getState "+ex);
            }
        }
    }

    //перемотка назад
    public final void rewind(){
        //установить время воспроизведения на начало
        if(player != null){
            try {
                player.stop();
                player.setMediaTime(0L);
            }catch(Exception ex){}
        }
    }

    //закрыть проигрыватель
    public final void close(){
        try {
            if (player != null) {
                player.stop();
                player.close();
            }
        }catch(Exception ex){
            System.out.println("Ошибка "+ex);
        }
    }

    //возвратить значок состояния
    public final String getStateText(){
        try {
            if(player != null && player.getState() == Player.STARTED){
                //возвратить значок состояния "воспроизводится"
                return "Прослушивание";
            }else if(player != null){
                //возвратить значок состояния "пауза"
                return "Пауза";
            }else{
                return "Не реализован";
            }
        }catch(Exception ex){
            //возвратить значок состояния "пауза"
            return"Пауза";
        }
    }

    //воспроизведение звука в отдельном потоке
    public final void run(){
        try{
            //закрыть проигрыватель прежнего сообщения
            close();
            //создать проигрыватель
            //и начать воспроизведение
            player=Manager.createPlayer(stream, "audio/amr");
            player.realize();
            player.prefetch();
            //если звуки проигрываются- запустить воспроизведение
            if(main.settings.receiveSoundsEnabled){
                player.start();
            }
        }catch(Exception ex){
            System.out.println("Ошибка "+ex);
            togglePlayback();
        }catch(Error err){
            close();
        }
    }
}
