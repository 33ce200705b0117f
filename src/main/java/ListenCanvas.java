import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//canvas для воспроизведения звука
public final class ListenCanvas extends Canvas{
    public Main main; //экземпляр Main
    public Image backgroundImage; //фоновое изображение
    public int height=getHeight(); //высота экрана
    public int width=getWidth(); //ширина экрана

    //конструктор
    public ListenCanvas(Main main){
        //инициализация
        this.main=main;
        //попытка загрузить фоновое изображение
        try{
            backgroundImage=Image.createImage("/listen.jpg");
        }catch(Exception ex){
        }
    }

    //отрисовка
    public final void paint(Graphics g){
        //отрисовка фона- белый
        g.setColor(0xFFFFFF);
        g.fillRect(0,0, width, height);
        //цвет для текста
        g.setColor(0x009600);

        //нарисовать загруженное изображение
        g.drawImage(backgroundImage, 0,0,Graphics.TOP | Graphics.LEFT);
        //отрисовка текущего статуса звука
        g.drawString(main.listenMessage.getStateText(),backgroundImage.getWidth(),height/2, Graphics.TOP | Graphics.LEFT);
        repaint();
    }

    //метод нажавшей клавиши
    public final void keyPressed(int key){
        //определить кнопку
        switch(key){
            //цифра 8- Перемотать
            case Canvas.KEY_NUM8:
                main.listenMessage.rewind();
                break;
            //цифра 5- Проиграть/Пауза
            case Canvas.KEY_NUM5:
                main.listenMessage.togglePlayback();
                break;
            //звёздочка- вернуться обратно
            case Canvas.KEY_STAR:
                main.listenMessage.close();
                main.display.setCurrent(main.client.deviceList);
                break;
        }
    }
}
