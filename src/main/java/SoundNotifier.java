import javax.microedition.media.Manager;
import javax.microedition.media.Player;

//класс для воспроизведения звуков
public final class SoundNotifier{
    //метод воспроизведения звука по его пути в ресурсах
    public final void play(String path){
        try{
            Player notifierPlayer;
            notifierPlayer=Manager.createPlayer(getClass().getResourceAsStream(path),"audio/x-wav");
            notifierPlayer.realize();
            notifierPlayer.start();
        }catch(Exception ex){
            System.out.println("Ошибка SoundNotify "+ex);
        }
    }
}
