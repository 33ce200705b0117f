import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//canvas для записывания голосовых сообщений
public final class RecordCanvas extends Canvas implements Runnable{
    public Main main; //экземпляр Main
    public Image image; //изображение для фона
    public boolean running=true; //состояние работы потока
    public String text="Идёт запись "; //текст на экране
    public int height=getHeight(); //высота экрана
    public int width=getWidth(); //ширина экрана

    //конструктор
    public RecordCanvas(Main main){
        this.main=main;
        new Thread(this).start();
        //попытка загрузить фоновое изображение
        try{
            image=Image.createImage("/record.jpg");
        }catch(Exception ex){}
    }

    //отрисовка canvas
    public final void paint(Graphics g){
        //отрисовка фона- белый
        g.setColor(0xFFFFFF);
        g.fillRect(0,0,width, height);
        //отрисовка изображения
        g.setColor(0x009600);
        g.drawImage(image, 0,0,Graphics.TOP |Graphics.LEFT);
        //отрисовка текста
        g.drawString(text,image.getWidth(),height/2, Graphics.TOP |Graphics.LEFT);
    }

    //нажатие кнопки
    public final void keyPressed(int key){
        main.client.sendSound();
    }

    //реализация потока
    public final void run(){
        try{
            while(running){
                text="Идёт запись .";
                repaint();
                Thread.currentThread().sleep(1000);
                text="Идёт запись ..";
                repaint();
                Thread.currentThread().sleep(1000);
                text="Идёт запись ...";
                repaint();
                Thread.currentThread().sleep(1000);
                text="Идёт запись ";
                repaint();
                Thread.currentThread().sleep(1000);
            }
        }catch(Exception ex){}
    }
}
