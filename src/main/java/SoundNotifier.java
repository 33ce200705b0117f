import javax.microedition.media.Manager;
import javax.microedition.media.Player;

//класс для воспроизведения звуков
public final class SoundNotifier{
    private Player notifierPlayer; //проигрыватель последнего звука

    //метод воспроизведения звука по его пути в ресурсах
    public final void play(String path){
        try{
            //закрыть проигрыватель прежнего звука
            if(notifierPlayer!=null){
                notifierPlayer.close();
            }
            notifierPlayer=Manager.createPlayer(getClass().getResourceAsStream(path),"audio/x-wav");
            notifierPlayer.realize();
            notifierPlayer.start();
        }catch(Exception ex){
            System.out.println("Ошибка SoundNotify "+ex);
        }
    }
}
