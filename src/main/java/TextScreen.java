import java.io.InputStreamReader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

//класс чтения и отображения на экране файла в Uni code
public final class TextScreen implements CommandListener{
    public Display display; //экран
    public Main main; //экземпляр Main
    public Command backCommand=new Command("Назад", Command.BACK, 0); //команда возврата с формы

    //конструктор
    public TextScreen(Main main){
        this.main=main;
        display=main.display;
    }

    //вывод текста на экран
    public final void showText(String title,String resource){
        try{
            //создание потока для чтения из файла
            InputStreamReader reader=new InputStreamReader(getClass().getResourceAsStream(resource),"UTF-8");
            StringBuffer buffer=new StringBuffer();
            int last;
            while((last=reader.read())!=-1){
                buffer.append((char)last);
            }

            //настройка шрифта
            Font font=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            StringItem st=new StringItem(null, buffer.toString());
            st.setFont(font);

            //форма вывода текста
            Form form=new Form(title);
            form.addCommand(backCommand);
            form.setCommandListener(this);
            form.append(st);

            //вывод формы на экран
            display.setCurrent(form);
            reader.close();
        }catch(Exception ex){
            main.message("Ошибка "+ex,0);
        }
    }

    //нажатие кнопки "назад"
    public final void commandAction(Command c, Displayable s){
        if(c==backCommand){
            display.setCurrent(main.client.deviceList);
        }
    }
}
